/*
 * Shows five school entries. A tap opens the LoginFragment for that school in the import frame
 * layout with slide animations, and the transaction is placed on the back stack so Back returns to
 * this list.
 */
package com.quamevan.timetable.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.quamevan.timetable.R;

public class SelectFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    /**
     * A fresh transaction is begun on every click, so this field only holds the latest one.
     */
    private FragmentTransaction fragmentTransaction;
    private LinearLayout szuButton, guangwaiButton, guanggongButton, huanongButton, huashiButton;

    /**
     * This fragment is the one click listener for all five entries, and onClick tells them apart
     * by view id.
     */
    private void initViews() {
        szuButton = (LinearLayout) rootView.findViewById(R.id.select_szu);
        guangwaiButton = (LinearLayout) rootView.findViewById(R.id.select_guangwai);
        guanggongButton = (LinearLayout) rootView.findViewById(R.id.select_guanggong);
        huanongButton = (LinearLayout) rootView.findViewById(R.id.select_huanong);
        huashiButton = (LinearLayout) rootView.findViewById(R.id.select_huashi);
        szuButton.setOnClickListener(this);
        guangwaiButton.setOnClickListener(this);
        guanggongButton.setOnClickListener(this);
        huanongButton.setOnClickListener(this);
        huashiButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        fragmentTransaction = getFragmentManager().beginTransaction();
        // The four animations are, in order, for the entering and leaving fragments and for their
        // reverse when the back stack is popped.
        fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
        switch (view.getId()) {
            // Each key passed to newInstance must match the case labels LoginFragment switches on
            // and the keys CaptchaTask looks up.
            case R.id.select_szu: {
                fragmentTransaction.a(R.id.import_frameLayout, LoginFragment.newInstance("szu")).addToBackStack(null).b();
                break;
            }
            case R.id.select_guangwai: {
                fragmentTransaction.a(R.id.import_frameLayout, LoginFragment.newInstance("guangwai")).addToBackStack(null).b();
                break;
            }
            case R.id.select_guanggong: {
                fragmentTransaction.a(R.id.import_frameLayout, LoginFragment.newInstance("guanggong")).addToBackStack(null).b();
                break;
            }
            case R.id.select_huanong: {
                fragmentTransaction.a(R.id.import_frameLayout, LoginFragment.newInstance("huanong")).addToBackStack(null).b();
                break;
            }
            case R.id.select_huashi: {
                fragmentTransaction.a(R.id.import_frameLayout, LoginFragment.newInstance("huashi")).addToBackStack(null).b();
                break;
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before initViews, because initViews finds every entry inside
        // it.
        rootView = inflater.inflate(R.layout.fragment_select, container, false);
        initViews();
        return rootView;
    }
}
