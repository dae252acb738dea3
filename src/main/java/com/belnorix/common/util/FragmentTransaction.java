/*
 * Wraps FragmentManager transactions so callers can show, hide, add, replace and remove fragments
 * with one of four preset animation codes. Every operation begins its own transaction, stores it
 * in the shared ft field and commits it with commitAllowingStateLoss, so no operation waits for
 * another or fails a saved-state check. Back-stack entries are named by the fragment tag. That
 * lets showFragment and addFragment find the fragment behind an entry by looking up the entry name
 * as a tag, which works only for fragments added with addtoback and a tag.
 */
package com.belnorix.common.util;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belnorix.R;

public class FragmentTransaction {

	/**
	 * Holds the most recently built transaction. Every method reassigns it, so it carries nothing
	 * a caller should depend on between calls.
	 */
	androidx.fragment.app.FragmentTransaction ft;
	/**
	 * Animation codes compared by equality against the anim parameter of add, replace and remove.
	 * anim_none uses the default transition, and the others set push-right, push-left or fade
	 * resources for both enter/exit and pop.
	 */
	final public int anim_none=0;
	final public int anim_right=1;
	final public int anim_left=2;
	final public int anim_alpha=3;
	/**
	 * Shows the fragment two entries below the top of the back stack, found by using that entry's
	 * name as a tag. For example, with 3 entries it shows the fragment of the entry at index 1.
	 * With fewer than 2 entries nothing is shown, and the begun transaction is never committed.
	 */
	public void showFragment(FragmentManager fm)
	{
		ft = fm.beginTransaction();
		int count = fm.getBackStackEntryCount();
		if(count-2>=0){
			ft.show(fm.findFragmentByTag(fm.getBackStackEntryAt(count- 2).getName()));
			ft.commitAllowingStateLoss();
			Log.e("=== show ===", fm.getBackStackEntryAt(count - 2).getName());
		}
	}
    /**
     * Shows the tagged fragment without animation. An unknown tag is only logged.
     */
    public void showFragment(FragmentManager fm, String tag)
	{
		ft = fm.beginTransaction();
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment != null) {
            ft.show(fragment);
			ft.commitAllowingStateLoss();
			Log.e("=== show ===", fragment.getTag());
		}
        else
            Log.e("showFragment", tag + "not find");
	}
	/**
	 * Hides the tagged fragment with the fade pair. An unknown tag returns before any transaction
	 * is begun.
	 */
	public void hideFragment(FragmentManager fm,String tag)
	{
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			Log.e("hideFragment", tag + "not find");
			return;
		}
		ft = fm.beginTransaction().setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out).hide(fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Works in two separate commits. First the fragment named by the top back-stack entry is
	 * hidden with a fade, then the new fragment is added to container id with the chosen
	 * animation. The hide is not on the back stack, so popping the new entry does not undo it.
	 */
	public void addFragment(FragmentManager fm,int id,Fragment fragment,boolean addtoback,String tag,int anim)
	{
		Log.e("addFragment", tag);
		int count = fm.getBackStackEntryCount();
		if(count > 0){
			ft = fm.beginTransaction().setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out).hide(fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName()));
			ft.commitAllowingStateLoss();
			Log.e("=== hide ===", fm.getBackStackEntryAt(count - 1).getName());
		}
		if(anim == anim_none)
			ft = fm.beginTransaction().add(id, fragment,tag);
		else if(anim == anim_right)
			ft = fm.beginTransaction().setCustomAnimations(R.anim.push_right_in,R.anim.push_right_out,R.anim.push_right_in,R.anim.push_right_out).add(id, fragment,tag);
		else if(anim == anim_left)
			ft = fm.beginTransaction().setCustomAnimations(R.anim.push_left_in,R.anim.push_left_out,R.anim.push_left_in,R.anim.push_left_out).add(id, fragment,tag);
		else if(anim == anim_alpha)
			ft = fm.beginTransaction().setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out).add(id, fragment,tag);

		// Names the back-stack entry with the tag, which the top-of-stack lookups in this class
		// rely on.
		if(addtoback) ft.addToBackStack(tag);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Replaces whatever occupies container id with fragment, with no separate hide step. The
	 * back-stack entry is named by the tag in the same way.
	 */
	public void replaceFragment(FragmentManager fm,int id,Fragment fragment,boolean addtoback,String tag,int anim)
	{
		if(anim == anim_none)
			ft = fm.beginTransaction().replace(id, fragment,tag);
		else if(anim == anim_right)
			ft = fm.beginTransaction().setCustomAnimations(R.anim.push_right_in,R.anim.push_right_out,R.anim.push_right_in,R.anim.push_right_out).replace(id, fragment,tag);
		else if(anim == anim_left)
			ft = fm.beginTransaction().setCustomAnimations(R.anim.push_left_in,R.anim.push_left_out,R.anim.push_left_in,R.anim.push_left_out).replace(id, fragment,tag);
		else if(anim == anim_alpha)
			ft = fm.beginTransaction().setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out).replace(id, fragment,tag);

		if(addtoback) ft.addToBackStack(tag);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Removes fragment with the chosen animation. The removal is never added to the back stack, so
	 * it cannot be popped.
	 */
	public void removeFragment(FragmentManager fm,Fragment fragment,int anim)
	{
		if(anim == anim_none)
			ft = fm.beginTransaction().remove(fragment);
		else if(anim == anim_right)
			ft = fm.beginTransaction().setCustomAnimations(R.anim.push_right_in,R.anim.push_right_out,R.anim.push_right_in,R.anim.push_right_out).remove(fragment);
		else if(anim == anim_left)
			ft = fm.beginTransaction().setCustomAnimations(R.anim.push_left_in,R.anim.push_left_out,R.anim.push_left_in,R.anim.push_left_out).remove(fragment);
		else if(anim == anim_alpha)
			ft = fm.beginTransaction().setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out).remove(fragment);
		ft.commitAllowingStateLoss();
	}

}
