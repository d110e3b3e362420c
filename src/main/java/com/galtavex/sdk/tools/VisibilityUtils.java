/*
 * Shows or hides views by on/off switches from the stored start configuration, either for a single
 * key or for every ViewBinding-annotated field of an object, with the annotation value used as the
 * key.
 */
package com.galtavex.sdk.tools;

import android.view.View;

import com.galtavex.sdk.data.ConfigData;
import com.galtavex.sdk.data.SwitchInfo;
import com.galtavex.sdk.data.UserStore;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 通过开关key绑定字段的显示或消失
 */
public final class VisibilityUtils {

    public static void bindVisibility(Object target) {
        // getDeclaredFields covers only the target's own class, not inherited fields; a null view
        // field throws inside the try, gets printed, and the loop goes on.
        Field[] fields = target.getClass().getDeclaredFields();

        for (Field field : fields) {
            ViewBinding binding = field.getAnnotation(ViewBinding.class);
            if (binding != null) {
                try {
                    field.setAccessible(true);
                    View view = (View) field.get(target);
                    view.setVisibility(isFeatureEnabled(binding.value()) ?
                            View.VISIBLE : View.GONE);

                } catch (IllegalAccessException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isFeatureEnabled(String key) {
        ConfigData configData = UserStore.getStartInfo();
        if (configData != null) {
            List<SwitchInfo> switches = configData.getSwitches();
            if (switches != null) {
                for (SwitchInfo info : switches) {
                    if (info.getKey().equals(key)) {
                        return info.getStatus() != 0;
                    }
                }
            }
        }

        // Missing config, a missing switch list or an unknown key all default to enabled;
        // otherwise the first switch with the key decides, and status 0 means off.
        return true;
    }
}
