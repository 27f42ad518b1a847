/*
 * Small working replacement for the GuideView library, which no registry here serves. It lays a
 * dim layer over the activity with the title and text just below the target view; a tap closes it.
 */
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GuideView extends FrameLayout {

    private final View targetView;
    private final TextView bubble;

    private GuideView(Context context, String title, String contentText, View targetView) {
        super(context);
        this.targetView = targetView;
        // The whole overlay is one flat dim colour, target included; the library leaves the
        // target's area clear to highlight it.
        setBackgroundColor(0xAA000000);
        bubble = new TextView(context);
        bubble.setText(title + "\n" + contentText);
        bubble.setTextColor(Color.BLACK);
        bubble.setBackgroundColor(Color.WHITE);
        bubble.setPadding(24, 24, 24, 24);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewGroup) getParent()).removeView(GuideView.this);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] target = new int[2];
        int[] self = new int[2];
        targetView.getLocationInWindow(target);
        getLocationInWindow(self);
        bubble.setTranslationX(Math.max(0, Math.min(target[0] - self[0], getWidth() - bubble.getWidth())));
        bubble.setTranslationY(target[1] - self[1] + targetView.getHeight());
    }

    public void show() {
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String contentText;
        private View targetView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, title, contentText, targetView);
        }
    }
}
