/*
 * Holds fixed integer identifiers that other code passes to Android resource lookups to fetch
 * these strings.
 */
package androidx.browser;

public abstract class R$string
{
    public static final int copy_toast_msg = 2131689519;
    public static final int fallback_menu_item_copy_link = 2131689528;
    public static final int fallback_menu_item_open_in_browser = 2131689529;
    public static final int fallback_menu_item_share_link = 2131689530;
}
