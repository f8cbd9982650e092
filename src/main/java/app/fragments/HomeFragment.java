/*
 * Inflates the home screen layout as this fragment's whole view, leaving it unattached because the
 * fragment manager adds it to the container.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applock.bloquearaplicaciones.R;

/**
 * Home fragment.
 */
public class HomeFragment extends AppFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__home, container, false);
    }
}
