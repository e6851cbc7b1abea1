package step.launcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

/**
 * Colour picker: a 4x4 palette made in code, the given colour first and framed. A tap on a colour
 * reports it through the listener and closes the dialog.
 */
public class DialogColorPicker extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	public DialogColorPicker(Context context, int color, String title,
			final OnColorChangedListener listener) {
		super(context);
		setTitle(title);

		// The given colour, 11 hues round the colour wheel, then white, two greys and black.
		int[] colors = new int[16];
		colors[0] = color;
		for (int i = 1; i < 12; i++) {
			colors[i] = Color.HSVToColor(new float[] { (i - 1) * 360f / 11, 1f, 1f });
		}
		colors[12] = Color.WHITE;
		colors[13] = Color.LTGRAY;
		colors[14] = Color.DKGRAY;
		colors[15] = Color.BLACK;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < colors.length; i++) {
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				layout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			}
			final int c = colors[i];
			GradientDrawable swatch = new GradientDrawable();
			swatch.setColor(c);
			if (i == 0) {
				// The frame takes the opposite colour so it shows on any colour.
				swatch.setStroke(8, (c | 0xFF000000) ^ 0x00FFFFFF);
			}
			View v = new View(context);
			v.setBackgroundDrawable(swatch);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.colorChanged(c);
					dismiss();
				}
			});
			row.addView(v, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		setContentView(layout);
	}
}
