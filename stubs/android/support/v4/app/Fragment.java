/*
 * Stand-in for the support library's Fragment as the gallery files call it (its obfuscated member
 * names); no registry serves that build. It is the platform android.app.Fragment with each short
 * name mapped to the lifecycle method it stands for.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** onAttach */
    public void a(Activity activity) {
    }

    /** onCreate */
    public void b(Bundle savedInstanceState) {
    }

    /** onSaveInstanceState */
    public void c(Bundle outState) {
    }

    /** onResume */
    public void r() {
    }

    /** onDetach */
    public void t() {
    }

    /** getView */
    public final View q() {
        return getView();
    }

    /** getActivity */
    public final Activity d() {
        return getActivity();
    }

    /** getResources */
    public final Resources e() {
        return getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        a(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        c(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        r();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        t();
    }
}
