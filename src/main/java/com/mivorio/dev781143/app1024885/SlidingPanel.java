/*
 * Configures a vertical or horizontal LinearLayout panel from layout attributes: it reads an
 * animation duration and loads the fade animation when constructed. It also provides a listener
 * that sets the panel to GONE once an animation ends, and a saved-state type that carries an int
 * visibility through a Parcel alongside the base view state.
 */
package com.mivorio.dev781143.app1024885;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // When the attribute is absent from the layout, the value stays at 300, the same as the
        // field's initial value.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Only the end callback acts, so an animation started with this listener leaves the panel
     * visible until it finishes and then removes it from layout.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation anim) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation anim) {}
        @Override
        public final void onAnimationStart(Animation anim) {}
    };

    static class SavedState extends View.BaseSavedState {
        int visibility;

        /**
         * Reads the base state first and the visibility second, the same order writeToParcel
         * writes them, so the int lines up on restore.
         */
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

}
