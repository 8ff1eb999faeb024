package ca.welvirix.app.kit;

import android.app.Activity;
import android.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchH9Test {
    @Test
    public void explore() {
        Phone.createUser("a@x.com", "pw");
        Activity list = Phone.login("a@x.com", "pw");
        System.out.println("LIST " + list);
        Activity terms = Phone.next();
        System.out.println("TERMS " + terms);
        Phone.click(terms, R.id.button_accept);
        System.out.println("finishing " + terms.isFinishing());
        ActivityController.of(list).pause().stop().restart().start().resume().postResume();
        Phone.idle();
        Activity reg;
        Phone.click(list, R.id.btn_add_welvirix);
        reg = Phone.next();
        Phone.click(reg, R.id.button_register_kit);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        Phone.type(reg, R.id.activation_code_edittext, "ACT-1001");
        Phone.click(reg, R.id.button_register_kit);
        Phone.waitFor("finish", reg::isFinishing);
        ActivityController.of(list).pause().stop().restart().start().resume().postResume();
        ListFragment f = (ListFragment) list.getFragmentManager().findFragmentById(R.id.kit_list_fragment_root);
        Phone.waitFor("kits", () -> f.getListAdapter().getCount() > 0);
        Activity kit = Phone.next();
        System.out.println("KIT " + kit + " " + kit.getTitle());
    }
}
