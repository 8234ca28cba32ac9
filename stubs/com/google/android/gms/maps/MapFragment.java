// Stand-in for the Google Maps fragment: a plain coloured view in place of the rendered map; a long press on it
// reports the point under the finger within the camera's bounds.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFB8D8A8);
        final float[] touch = {0.5f, 0.5f};
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    touch[0] = event.getX() / v.getWidth();
                    touch[1] = event.getY() / v.getHeight();
                }
                return false;
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                map.longPress(touch[0], touch[1]);
                return true;
            }
        });
        return view;
    }

    public final GoogleMap getMap() {
        return map;
    }
}
