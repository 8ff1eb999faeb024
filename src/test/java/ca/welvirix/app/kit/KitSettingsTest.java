/*
 * Robolectric tests of a kit's settings screen. Each test makes a new account with the Kits and
 * Phone helpers, registers kits by activation code and opens one from the list. It then renames
 * the kit, removes it, or gives and revokes authorizations through menu items, Yes dialogs and
 * toasts. Changes "from another phone" are direct web-service calls through Kits.call, so the open
 * screen meets a server state it did not cause itself. Checks wait on list rows, toasts or
 * conditions rather than reading the screens at once, because loads and saves finish later.
 */
package ca.welvirix.app.kit;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.ui.activity.KitActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Renaming and removing a kit and its authorizations (seed kits 1, 2, 3, 5 and 6). */
@RunWith(RobolectricTestRunner.class)
public class KitSettingsTest {

    /**
     * JUnit runs this after every test, including one whose assertion threw, so Phone.leave is
     * reached either way.
     */
    @After
    public void leave() {
        Phone.leave();
    }

    @Test
    public void renameAKit() {
        Activity list = Kits.newUser("rename@x.ca");
        Kits.register(list, "ACT-1001");
        // Two passes on the same kit: the first sets "Blue van", the second clears the name. The
        // field at the next check therefore shows the previous pass's name: "My Welvirix" on the
        // first pass, "Blue van" on the second.
        for (String name : new String[] {"Blue van", ""}) {
            Activity kit = Kits.open(list, 0);
            shadowOf(kit).clickMenuItem(R.id.action_details);
            Phone.idle();
            assertEquals(name.isEmpty() ? "Blue van" : "My Welvirix", ((TextView) kit.findViewById(R.id.custom_name_edittext)).getText().toString());
            Phone.type(kit, R.id.custom_name_edittext, name);
            // Cleared just before saving so waitForToast matches this save's toast and not the one
            // left by the first pass.
            ShadowToast.reset();
            shadowOf(kit).clickMenuItem(R.id.action_save);
            Phone.waitForToast("The kit was renamed.");
            Phone.idle();
            // Back on the kit screen; a name left empty gives the kit back its default name.
            String shown = name.isEmpty() ? "My Welvirix" : name;
            assertNotNull(kit.findViewById(R.id.find_welvirix_button));
            assertEquals(shown, Kits.title(kit));
            // Leaves the kit screen and waits on the list, so the new name is checked where the
            // list row shows it as well as in the title.
            kit.onBackPressed();
            Phone.back(list);
            Kits.waitForKits(list, shown);
        }
    }

    @Test
    public void removeAKitAsItsOwnerOrItsUser() {
        Activity list = Kits.newUser("remove@x.ca");
        Kits.register(list, "ACT-2002");
        Kits.register(list, "VCH-5005");
        // A separate account reports one position each for kits 2 and 5, so both kits have a
        // position for the kit screen to load before removal.
        Phone.createUser("crowd-remove@x.ca", "pw");
        Kits.report("crowd-remove@x.ca", 2, 0, 1);
        Kits.report("crowd-remove@x.ca", 5, 0, 1);
        Kits.waitForKits(list, "My Welvirix", "My Welvirix");
        String[][] removals = {
                {"You are the owner of this kit. If you remove it, every authorization given for it is removed too.",
                        "Do you really want to remove this kit and all its authorizations?"},
                {"If you remove this kit, you can no longer see it or its positions.", "Do you really want to remove this kit from your list?"},
        };
        // The first pass removes row 0 as its owner and gets the owner's warnings; the second pass
        // removes the remaining kit as an authorized user. The expected list after each pass is
        // picked by comparing references with removals[0]: one "My Welvirix" after the first pass,
        // no rows after the second.
        for (String[] removal : removals) {
            Activity kit = Kits.open(list, 0);
            // Waits until the positions list has an adapter, meaning the kit screen has loaded,
            // before opening the settings.
            Phone.waitFor("the kit's position", () -> ((ListView) kit.findViewById(R.id.list_positions)).getAdapter() != null);
            shadowOf(kit).clickMenuItem(R.id.action_details);
            Phone.idle();
            Phone.click(kit, R.id.delete_welvirix_button);
            ShadowToast.reset();
            Kits.answerYes("Remove the kit", removal[0]);
            Kits.answerYes("Remove", removal[1]);
            Phone.waitForToast("The kit was removed.");
            assertTrue(kit.isFinishing());
            // The removed kit's stored positions are gone.
            assertTrue(Phone.app().getSharedPreferences(((KitActivity) kit).getKitInfo().optString("KitId"), 0).getAll().isEmpty());
            Phone.back(list);
            Kits.waitForKits(list, removal == removals[0] ? new String[] {"My Welvirix"} : new String[0]);
        }
    }

    @Test
    public void ownerGivesAndRevokesAnAuthorization() {
        Activity kit = Kits.newKit("owner@x.ca", "ACT-3003");
        // At first the owner is the only row; the row text joins the visible texts of its views,
        // so the name and the Revoke button label read as one string.
        ListView authorizations = authorizations(kit, "Test User Revoke");
        // The owner's own authorization cannot be revoked, so its button is disabled.
        assertFalse(authorizations.getAdapter().getView(0, null, authorizations).findViewById(R.id.button_authorization_revoke).isEnabled());

        String first = generate(kit);
        ListView pending = kit.findViewById(android.R.id.list);
        // A code that nobody has used yet is listed after the owner as "<code> User code Revoke".
        Phone.waitFor("the pending code", () -> Kits.rows(pending).equals(List.of("Test User Revoke", first + " User code Revoke")));

        // A second account registers the kit with that code on its phone.
        Phone.createUser("second@x.ca", "pw");
        // A reply containing "Result":1 confirms the second account accepted the code. That used
        // code becomes the second user's row and the next code is pending.
        assertTrue(Kits.call("second@x.ca", "DataService.svc/RegisterKit", "{\"AuthorizationCode\":\"" + first + "\"}").contains("\"Result\":1"));
        String second = generate(kit);
        ListView users = kit.findViewById(android.R.id.list);
        Phone.waitFor("the second user", () -> Kits.rows(users).equals(List.of("Test User Revoke", "Test User Revoke", second + " User code Revoke")));

        // The second user has meanwhile left the kit on that phone.
        Kits.call("second@x.ca", "DataService.svc/DeleteKit/kit-3", null);
        // Row 1 belongs to the second user, who has already left the kit, so this revoke fails.
        // Row 2, the unused code, is then revoked, leaving the owner and the second user.
        revoke(users, 1);
        Phone.waitForToast("The authorization could not be revoked.");
        revoke(users, 2);
        Phone.waitForToast("The authorization was revoked.");
        assertEquals(List.of("Test User Revoke", "Test User Revoke"), Kits.rows(users));
        assertFalse(Kits.call("owner@x.ca", "DataService.svc/GetKitAuthorizations/kit-3", null).contains(second));

        // Once the owner's other phone has removed the kit, no code can be had for it.
        Kits.call("owner@x.ca", "DataService.svc/DeleteKit/kit-3", null);
        // The owner's screen is still open, but the server no longer has the kit, so asking for a
        // code gets the refusal toast.
        shadowOf(kit).clickMenuItem(R.id.action_add);
        Phone.idle();
        Phone.click(kit, R.id.button_generate_authorization);
        Phone.waitForToast("No more codes can be generated for this kit.");
    }

    @Test
    public void authorizedUserSeesTheListAndAFailedLoadClosesTheKit() {
        Activity kit = Kits.newKit("user@x.ca", "VCH-6006");
        // An authorized user who is not the owner sees only "Test User", with no Revoke label, and
        // no add item in the menu.
        authorizations(kit, "Test User");
        assertFalse(shadowOf(kit).getOptionsMenu().findItem(R.id.action_add).isVisible());

        // The kit is removed from another phone of the user: the settings can't be saved, the kit
        // can't be removed, and the authorizations don't load, which closes the kit.
        Kits.call("user@x.ca", "DataService.svc/DeleteKit/kit-6", null);
        // From the authorizations back to the settings, where the name field is.
        kit.onBackPressed();
        Phone.idle();
        Phone.type(kit, R.id.custom_name_edittext, "Red car");
        shadowOf(kit).clickMenuItem(R.id.action_save);
        Phone.waitForToast("The information could not be loaded or saved. Please try again.");
        Phone.click(kit, R.id.delete_welvirix_button);
        Kits.answerYes("Remove the kit", "If you remove this kit, you can no longer see it or its positions.");
        Kits.answerYes("Remove", "Do you really want to remove this kit from your list?");
        Phone.waitForToast("The kit could not be removed.");
        // A failed removal leaves the kit screen open; only the failed load at the end closes it.
        assertFalse(kit.isFinishing());
        // The same failure text was shown at the save, so it is cleared to make the next wait see
        // a new toast.
        ShadowToast.reset();
        Phone.click(kit, R.id.view_authorizations_button);
        Phone.waitForToast("The information could not be loaded or saved. Please try again.");
        assertTrue(kit.isFinishing());
    }

    /** From the kit screen, the settings menu and its authorizations button; waits for these rows. */
    private static ListView authorizations(Activity kit, String... rows) {
        shadowOf(kit).clickMenuItem(R.id.action_details);
        Phone.idle();
        Phone.click(kit, R.id.view_authorizations_button);
        ListView authorizations = kit.findViewById(android.R.id.list);
        // Rows must match exactly and in order; an extra or missing row keeps waiting until
        // Phone.waitFor gives up.
        Phone.waitFor("the authorizations", () -> Kits.rows(authorizations).equals(List.of(rows)));
        return authorizations;
    }

    /** The owner generates a code on the add screen and goes back to the list; returns the code. */
    private static String generate(Activity kit) {
        shadowOf(kit).clickMenuItem(R.id.action_add);
        Phone.idle();
        Phone.click(kit, R.id.button_generate_authorization);
        TextView code = kit.findViewById(R.id.activation_code_edittext);
        // The code arrives after a server call, so this waits until the field is non-empty. The
        // TextView reference still holds the text after going back, and it is read at the end.
        Phone.waitFor("a code", () -> code.getText().length() > 0);
        kit.onBackPressed();
        Phone.idle();
        return code.getText().toString();
    }

    private static void revoke(ListView authorizations, int row) {
        // getChildAt counts the ListView's laid-out rows, not adapter positions, so this needs the
        // row to be on screen. The enabled check makes a disabled button fail the test instead of
        // ignoring the click.
        View revoke = authorizations.getChildAt(row).findViewById(R.id.button_authorization_revoke);
        assertTrue(revoke.isEnabled());
        revoke.performClick();
        Kits.answerYes("Revoke the authorization", "Do you want to revoke this authorization?");
    }
}
