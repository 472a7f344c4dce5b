package com.oblavan.base.components.riddles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;

/**
 * Answer type 30: the 3D model of the answer (model.main_src) shown over the camera; the player
 * confirms having found it. The camera and the 3D renderer are not part of this build: the
 * model's fallback image (fallback_img_src) stands in their place.
 */
public class SimpleAr3dAnswerActvity extends BaseAnswerActivity {

	public static void launch(RiddleAnswer currentAnswer) {
		start(SimpleAr3dAnswerActvity.class, currentAnswer, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_simplear3d"));
		Uri fallback = answer.controller.getModelFallbackUri();
		// Without a fallback URI, or when the file can't be decoded, the layout's own image stays.
		Bitmap picture = (fallback == null) ? null : BitmapFactory.decodeFile(fallback.getPath());
		if (picture != null)
			((ImageView) findViewById(Settings.getResourceId("jdp_ar3dimage"))).setImageBitmap(picture);
		findViewById(Settings.getResourceId("jdp_ar3dvalidate")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is the whole check: a tap always counts as a right answer.
				answer.controller.rightAnswer(SimpleAr3dAnswerActvity.this, true, false, -1, true);
			}
		});
	}
}
