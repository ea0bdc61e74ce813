/*
 * Robolectric shadows for the test host, not app code. Robolectric swaps TabActivity, ActivityGroup,
 * TabHost and TabSpec for fakes that start no tab activity; these empty pass-through shadows bring
 * the framework's own code back, so MainActivity really starts its tabs. ShadowActivity answers
 * getParent() from a field of its own, so ParentOfTab sets it for each tab activity started.
 * NoSdkSandbox answers
 * "not a sandbox activity", which Robolectric's ActivityThread cannot work out on API 35.
 */
package com.brivelor.phonebook.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class RealTabs {
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(LocalActivityManager.class)
    public static class ParentOfTab {
        @RealObject
        private LocalActivityManager mManager;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            Window window = reflector(Manager.class, mManager).startActivity(id, intent);
            Activity parent = ReflectionHelpers.getField(mManager, "mParent");
            ((ShadowActivity) Shadow.extract(mManager.getActivity(id))).setParent(parent);
            return window;
        }

        @ForType(LocalActivityManager.class)
        interface Manager {
            @Direct
            Window startActivity(String id, Intent intent);
        }
    }
}
