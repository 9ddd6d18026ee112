/*
 * Turns text typed in a panel's edit field into a QR code bitmap and passes it to a listener.
 * GraphQREngineWork must run first: it shows the panel and binds the field and OK button found
 * under the given parent. Calling setText before that meets a null field. On OK, blank text is
 * ignored, an encoding failure gives no callback, and the soft keyboard is hidden either way.
 */
package com.melrinix.iwatermark.creategraphicengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Collections;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melrinix.iwatermark.R;

public class GraphQREngine {
	// Variables
	private Button fbtnOK;
	private EditText fedtQR;
	private View fvParent;
	private onQRDoneListener fOnQRDoneListener;

	public GraphQREngine() {
		fOnQRDoneListener = null;
	}

	public void GraphQREngineWork(final Context AContext, View AParent) {
		fvParent = AParent;

		RelativeLayout rl_QRLayout = (RelativeLayout) fvParent.findViewById(R.id.et_QRLayout);
		rl_QRLayout.setVisibility(View.VISIBLE);

		fedtQR = (EditText) AParent.findViewById(R.id.et_EdtQR);
		fbtnOK = (Button) AParent.findViewById(R.id.et_btnQROK);
		fbtnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The trim is used only for the emptiness check. The untrimmed text is what gets
				// encoded, so leading and trailing spaces become part of the code.
				if (!fedtQR.getText().toString().trim().equals("")) {
					Bitmap b = generateQR(fedtQR.getText().toString());
					if (b != null) {
						// The listener is optional; with none set, the generated bitmap is
						// discarded.
						if (fOnQRDoneListener != null)
							fOnQRDoneListener.onQRDone(b);
					}
				}

				// Hide keyboard emulator
				InputMethodManager imm = (InputMethodManager) AContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// This runs whether or not a code was produced, so OK always hides the keyboard.
				imm.hideSoftInputFromWindow(fedtQR.getWindowToken(), 0);

			}

		});
	}

	public void setOnQRDoneListener(final onQRDoneListener AOnQRDoneListener) {
		fOnQRDoneListener = AOnQRDoneListener;
	}

	public void setText(String AText) {
		fedtQR.setText(AText);
	}

	private Bitmap generateQR(String AContent) {
		try {
			QRCodeWriter qwriter = new QRCodeWriter();
			// UTF-8, as the encoder's default ISO-8859-1 turns other scripts into '?'.
			BitMatrix bmx = qwriter.encode(AContent, BarcodeFormat.QR_CODE,
					400, 400, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			// The requested 400 by 400 size is a minimum, and the matrix can come back larger if
			// the content needs more modules.
			return toBitmap(bmx);
		} catch (Exception e) {
			// Any encoding failure, such as content too long for a QR code, becomes null, which
			// the click handler treats as nothing to report.
			return null;
		}
	}

	private Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();

		// ARGB_4444 uses 2 bytes per pixel, so a 400 by 400 code takes 320,000 bytes instead of
		// 640,000 with ARGB_8888.
		Bitmap image = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);

		// Each matrix cell maps to one pixel: set cells become black, unset cells white. That is
		// 160,000 setPixel calls at 400 by 400.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK
						: Color.WHITE);
			}
		}

		return image;
	}

	public static interface onQRDoneListener {

		/**
		 * Called when QR Code is generated.
		 */
		public void onQRDone(Bitmap ABitmap);
	}

}
