/*
 * Builds the fixed list of user agent profiles from string resources on each call, and describe
 * scans that list by id. Profile 0 carries a null user agent for the system's own one. normalize
 * is a text helper for the prompt editor that does not touch the profiles.
 */
package app.browser.common.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.browser.data.profile.item.ProfileItem;
import app.core.base.util.PromptKeyUtils;
import mark.vib.R;

/**
 * The user agent profiles a site or the whole browser can use: id 0 is the system's own user
 * agent, id 1 a desktop one. Also holds the text normalisation of the prompt editor.
 */
public final class ProfileRepository {

    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private ProfileRepository() {
    }

    /** A new modifiable list on each call. */
    public static List<ProfileItem> getProfiles(Context context) {
        List<ProfileItem> profiles = new ArrayList<>();
        // Titles come from the given context's resources, so they follow that context's current
        // language.
        profiles.add(new ProfileItem(0, context.getString(R.string.str0012), null));
        profiles.add(new ProfileItem(1, context.getString(R.string.str0024), DESKTOP_USER_AGENT));
        return profiles;
    }

    /** The name of the profile with this id, or "" when there is none. */
    public static String describe(Context context, int profileId) {
        for (ProfileItem profile : getProfiles(context)) {
            if (profile.getId() == profileId) {
                return profile.getTitle();
            }
        }
        return "";
    }

    /** The editors' normalised text (PromptKeyUtils.normalize), old Mac line ends made Unix too. */
    public static String normalize(String text) {
        // Runs after PromptKeyUtils.normalize, so any \r it leaves becomes \n.
        return PromptKeyUtils.normalize(text).replace('\r', '\n');
    }
}
