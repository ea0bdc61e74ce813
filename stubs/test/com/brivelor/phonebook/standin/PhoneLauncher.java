/*
 * The app's start on its host here: Robolectric plays the phone, the provider stand-ins hold the
 * contacts and calls from stubs/phone.txt (or the file -Dphonebook.data names), and MainActivity
 * starts as the launcher would start it. Prints what the screen then shows. Run it with
 * mvn -q test -Dtest=PhoneLauncher
 */
package com.brivelor.phonebook.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.brivelor.phonebook.ContactListItemView;
import com.brivelor.phonebook.ContactsListActivity;
import com.brivelor.phonebook.MainActivity;
import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.brivelor.phonebook.engine.GroupData;
import com.brivelor.phonebook.engine.GroupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {

    @Test
    public void start() throws Exception {
        PhoneData phone = PhoneData.install();
        MainActivity main = launch();
        ContactsListActivity contacts = (ContactsListActivity) main.getCurrentActivity();
        System.out.println("Tab: " + main.getTabHost().getCurrentTabTag());
        System.out.println("Group: " + contacts.group_name.getText());
        ListAdapter adapter = contacts.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ContactListItemView row = (ContactListItemView) adapter.getView(i, null, contacts.getListView());
            if (row.getSectionHeader().getVisibility() == View.VISIBLE) {
                System.out.println("-- " + row.getSectionHeader().getText());
            }
            System.out.println("   " + row.getNameTextView().getText() + "  " + row.getDataView().getText());
        }
        StringBuilder groups = new StringBuilder("Groups:");
        for (GroupData g : GroupHelper.groups) {
            groups.append(" [").append(g.title).append(']');
        }
        System.out.println(groups);
        ContactListInitEngine.release();
        phone.shutdown();
    }

    /**
     * Starts MainActivity and waits until its contacts are loaded and shown.
     */
    public static MainActivity launch() {
        final MainActivity[] main = new MainActivity[1];
        awaitLoad(() -> main[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        return main[0];
    }

    /**
     * Runs start, then waits until ContactListInitEngine has published a load, no other load runs
     * (a burst of changes may start a second one) and the lists have had it. Returns false when no
     * load came within ten seconds.
     */
    public static boolean awaitLoad(Runnable start) {
        final boolean[] loaded = { false };
        ContactListInitEngine.OnContactListChangedListener waiter =
                new ContactListInitEngine.OnContactListChangedListener() {
            final Handler handler = new Handler(Looper.getMainLooper(), m -> loaded[0] = m.what == 5);

            public void onContactListChanged() {
            }

            public Handler getHandlerForContactListChanged() {
                return handler;
            }
        };
        ContactListInitEngine.registerOnContactListChangedListener(waiter);
        start.run();
        for (int i = 0; i < 1000 && !(loaded[0] && !loading()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        ContactListInitEngine.unRegisterOnContactListChangedListener(waiter);
        shadowOf(Looper.getMainLooper()).idle();
        return loaded[0];
    }

    /**
     * Whether a contact load's threads are still running.
     */
    public static boolean loading() {
        for (String name : new String[] { "loadContactsThread", "fillPinyinThread" }) {
            Thread thread = ReflectionHelpers.getStaticField(ContactListInitEngine.class, name);
            if (thread != null && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
