/*
 * Plain fragment type that adds nothing to FragmentBase.
 */
package app.fragments;

import bratania.android.fad7.FragmentBase;

public class AppFragment extends FragmentBase {

}
