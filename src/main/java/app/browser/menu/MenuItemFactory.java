/*
 * Turns a numeric menu id into a MenuItem with an icon, a title and default state. createMenuItem
 * picks three resource ids per id in a switch. createItem then resolves the icon through
 * DrawableUtils from the drawable and text ids, and the title through the context. The dialog
 * calls createMenuItem once per configured id and only afterwards adjusts enabled, checked, titles
 * and descriptions. getVisibleMenuIds returns a fixed set of ids.
 */
package app.browser.menu;

import android.content.Context;

import app.core.browser.items.MenuItem;
import app.core.graphics.DrawableUtils;

import java.util.HashSet;
import java.util.Set;

import mark.vib.R;

/**
 * Factory that allows for creating of {@link MenuItem}
 * instances based on menu item IDs.
 */
public class MenuItemFactory {

    /**
     * Ids 21 and 22 have no case, so they, like any value outside 1 to 41, take the default
     * branch.
     */
    public static MenuItem createMenuItem(Context context, int id) {
        int textId, titleId, drawableId;
        // Every item made here gets enabled true and checked false. The dialog adjusts enabled
        // state afterwards.
        boolean enabled = true, checked = false;

        // Each case sets drawableId and textId, which go together to DrawableUtils.getIcon, and
        // titleId, which becomes the title. Some titles match states the dialog sets later: case 7
        // gives str0000 and case 40 gives str0001, the titles used when the page has no bookmark
        // match. Case 17 gives str0199, the blocker-off title, and case 30 gives str024c, the
        // default orientation title.
        switch (id) {
            // This title id, str0024, is also the argument the dialog formats into this item's
            // on/off description. Ids 5, 8, 16, 19, 26, 27, 28 and 29 pair their title with their
            // description in the same way.
            case 1:
                drawableId = R.drawable.draw0068;
                textId = R.string.str0348;
                titleId = R.string.str0024;
                break;
            case 2:
                drawableId = R.drawable.draw0028;
                textId = R.string.str033a;
                titleId = R.string.str0007;
                break;
            case 3:
                drawableId = R.drawable.draw0053;
                textId = R.string.str0343;
                titleId = R.string.str001c;
                break;
            case 4:
                drawableId = R.drawable.draw0034;
                textId = R.string.str033e;
                titleId = R.string.str0017;
                break;
            case 5:
                drawableId = R.drawable.draw005a;
                textId = R.string.str0345;
                titleId = R.string.str001d;
                break;
            case 6:
                drawableId = R.drawable.draw0091;
                textId = R.string.str0356;
                titleId = R.string.str0032;
                break;
            case 7:
                drawableId = R.drawable.draw001f;
                textId = R.string.str0336;
                titleId = R.string.str0000;
                break;
            case 8:
                drawableId = R.drawable.draw0031;
                textId = R.string.str033d;
                titleId = R.string.str0028;
                break;
            // In the dialog, a click on id 9 pages the grid forward instead of reporting a result.
            case 9:
                drawableId = R.drawable.draw00a1;
                textId = R.string.str0358;
                titleId = R.string.str0034;
                break;
            case 10:
                drawableId = R.drawable.draw008f;
                textId = R.string.str0355;
                titleId = R.string.str02cd;
                break;
            case 11:
                drawableId = R.drawable.draw0048;
                textId = R.string.str033f;
                titleId = R.string.str001a;
                break;
            case 12:
                drawableId = R.drawable.draw0081;
                textId = R.string.str0351;
                titleId = R.string.str002e;
                break;
            case 13:
                drawableId = R.drawable.draw0069;
                textId = R.string.str0352;
                titleId = R.string.str0031;
                break;
            case 14:
                drawableId = R.drawable.draw00a4;
                textId = R.string.str0359;
                titleId = R.string.str0035;
                break;
            case 15:
                drawableId = R.drawable.draw00a7;
                textId = R.string.str035b;
                titleId = R.string.str0033;
                break;
            case 16:
                drawableId = R.drawable.draw004f;
                textId = R.string.str0341;
                titleId = R.string.str001b;
                break;
            case 17:
                drawableId = R.drawable.draw0058;
                textId = R.string.str0344;
                titleId = R.string.str0199;
                break;
            case 18:
                drawableId = R.drawable.draw007d;
                textId = R.string.str034f;
                titleId = R.string.str0298;
                break;
            case 19:
                drawableId = R.drawable.draw00a6;
                textId = R.string.str035a;
                titleId = R.string.str004b;
                break;
            case 20:
                drawableId = R.drawable.draw0066;
                textId = R.string.str0347;
                titleId = R.string.str020f;
                break;
            case 23:
                drawableId = R.drawable.draw0064;
                textId = R.string.str0346;
                titleId = R.string.str0020;
                break;
            case 24:
                drawableId = R.drawable.draw007a;
                textId = R.string.str034d;
                titleId = R.string.str0248;
                break;
            case 25:
                drawableId = R.drawable.draw0087;
                textId = R.string.str0353;
                titleId = R.string.str02ab;
                break;
            case 26:
                drawableId = R.drawable.draw0092;
                textId = R.string.str0357;
                titleId = R.string.str02e2;
                break;
            case 27:
                drawableId = R.drawable.draw0088;
                textId = R.string.str0354;
                titleId = R.string.str02d4;
                break;
            case 28:
                drawableId = R.drawable.draw001d;
                textId = R.string.str0335;
                titleId = R.string.str007b;
                break;
            case 29:
                drawableId = R.drawable.draw004c;
                textId = R.string.str0340;
                titleId = R.string.str02e7;
                break;
            // The dialog replaces this title with an entry of array0007 whenever the stored
            // orientation minus one is not 0.
            case 30:
                drawableId = R.drawable.draw0080;
                textId = R.string.str0350;
                titleId = R.string.str024c;
                break;
            case 31:
                drawableId = R.drawable.draw002f;
                textId = R.string.str033c;
                titleId = R.string.str009e;
                break;
            case 32:
                drawableId = R.drawable.draw0072;
                textId = R.string.str034a;
                titleId = R.string.str0271;
                break;
            case 33:
                drawableId = R.drawable.draw0076;
                textId = R.string.str034b;
                titleId = R.string.str027a;
                break;
            case 34:
                drawableId = R.drawable.draw0021;
                textId = R.string.str0338;
                titleId = R.string.str0047;
                break;
            case 35:
                drawableId = R.drawable.draw0036;
                textId = R.string.str033b;
                titleId = R.string.str00ce;
                break;
            // Id 36 is the item whose checked state updateMenuItemState in the dialog ties to
            // loading state 3.
            case 36:
                drawableId = R.drawable.draw0078;
                textId = R.string.str034c;
                titleId = R.string.str027f;
                break;
            case 37:
                drawableId = R.drawable.draw006a;
                textId = R.string.str0349;
                titleId = R.string.str0238;
                break;
            // The dialog sets id 38's enabled state from the local-page check and its checked
            // state from the reload setting.
            case 38:
                drawableId = R.drawable.draw0050;
                textId = R.string.str0342;
                titleId = R.string.str0178;
                break;
            case 39:
                drawableId = R.drawable.draw002c;
                textId = R.string.str0339;
                titleId = R.string.str005a;
                break;
            case 40:
                drawableId = R.drawable.draw0020;
                textId = R.string.str0337;
                titleId = R.string.str0001;
                break;
            // The dialog enables id 41 only for http or https urls.
            case 41:
                drawableId = R.drawable.draw007b;
                textId = R.string.str034e;
                titleId = R.string.str0289;
                break;
            default:
                // Unknown ids become an item with id 22 and no resources.
                id = 22;
                // A title id of 0 turns into a null title in createItem, because
                // Context.getString would throw for resource id 0.
                textId = 0;
                titleId = 0;
                // Drawable 0 and text 0 still go to DrawableUtils.getIcon; only the title has a
                // check for 0.
                drawableId = 0;
                break;
        }
        // Enabled and checked leave here at their defaults, since no case changes them.
        return createItem(context, id, drawableId, textId, titleId, enabled, checked);
    }


    /**
     * Instantiates a new MenuItem.
     *
     * @param context  the context
     * @param id       the id of the menu item
     * @param drawable the drawable resource of the icon
     * @param text     the string resource passed along with the drawable for the icon
     * @param title    the string resource of the title, or 0 for none
     * @param enabled  the first flag passed to the item
     * @param checked  the second flag passed to the item
     * @return a new MenuItem instance
     */
    public static MenuItem createItem(Context context, int id, int drawable,
                                      int text, int title,
                                      boolean enabled, boolean checked) {
        //@formatter:off
        return new MenuItem(
                id,
                DrawableUtils.getIcon(context, drawable, text),
                title == 0 ? null : context.getString(title),
                enabled,
                checked);
        //@formatter:on
    }

    /**
     * Returns the 39 ids that createMenuItem has a case for, which is every id from 1 to 41 except
     * 21 and 22.
     */
    public static Set<Integer> getVisibleMenuIds() {
        final int[] visibleMenuItemIds = {
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 24, 25, 26, 23, 27, 28, 29,
                30, 31, 32, 33, 40, 34, 35, 36, 37, 38, 39, 41
        };

        // A new HashSet is built on each call, so a caller can change its copy without affecting
        // others. The set keeps no order, so the array order, with 23 after 26 and 40 after 33, is
        // lost.
        final Set<Integer> menuIdSet = new HashSet<>();
        for (int item : visibleMenuItemIds) {
            menuIdSet.add(item);
        }
        return menuIdSet;
    }
}
