/*
 * Replaces LocalActivityManager for the TabHost tests so tab activities can be built under
 * Robolectric. startActivity creates a tab's activity the first time its id is asked for, caches
 * it by id and records it as current; getActivity and getCurrentActivity read only that cache and
 * the last id started. Because activities are cached, switching back to a tab reuses its instance
 * rather than recreating it.
 */
package com.brivolio.android.blade.shadows;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The real LocalActivityManager needs ActivityThread.startActivityNow; here each tab activity is
 * built by Robolectric instead, once per id, with the group activity as its parent.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager realObject;
	/**
	 * Tab activities by tab id; entries are never removed, so an id started once keeps its
	 * instance for the life of the manager.
	 */
	private final Map<String, Activity> activities = new HashMap<String, Activity>();
	private Activity current;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		Activity activity = activities.get(id);
		if (activity == null) {
			// mParent is the group activity; its class loader loads the tab class named in the
			// intent.
			Activity parent = ReflectionHelpers.getField(realObject, "mParent");
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName(), true,
					parent.getClassLoader()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			// The parent is set before create, so getParent already works inside the tab's
			// onCreate.
			shadowOf(controller.get()).setParent(parent);
			// The lifecycle is run by hand up to resume, so the tab is live when TabHost adds its
			// window.
			activity = controller.create().start().postCreate(null).resume().get();
			activities.put(id, activity);
		}
		// Every call updates current, including for a cached id, so the last tab shown is the
		// current one.
		current = activity;
		return activity.getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		// Returns null for an id whose tab was never started.
		return activities.get(id);
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}
}
