/*
 * An empty common base type for the page fragments that adds nothing to Fragment.
 */
package com.evrirel.stroe.ui;

import android.support.v4.app.Fragment;

public class PageParent extends Fragment {

}
