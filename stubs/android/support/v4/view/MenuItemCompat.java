// Stand-in for the support library's MenuItemCompat under its plain name: the same spinner pair
// as the obfuscated g.
package android.support.v4.view;

public class MenuItemCompat extends g
{
}
