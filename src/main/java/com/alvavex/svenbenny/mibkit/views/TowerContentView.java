package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Tower;

/**
 * The content of a tower scroll view: the tower's block views are attached into it, and it keeps
 * the tower model they come from.
 */
public class TowerContentView extends FrameLayout {

    private Tower towerModel;

    public TowerContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tower getTowerModel() {
        return towerModel;
    }

    public void setTowerModel(Tower towerModel) {
        this.towerModel = towerModel;
    }
}
