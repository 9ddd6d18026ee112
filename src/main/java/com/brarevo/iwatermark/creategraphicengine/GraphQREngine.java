/*
 * Shows the QR input panel inside a given parent view and, on each OK press, turns the entered
 * text into a black-and-white QR bitmap that goes to the registered listener. GraphQREngineWork
 * must run first because it binds the text field and button that setText and the click handler
 * use. The listener is read when the button is clicked, so it can be set before or after
 * GraphQREngineWork.
 */
package com.brarevo.iwatermark.creategraphicengine;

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
import com.brarevo.iwatermark.R;

public class GraphQREngine
{
	private EditText fedtQR;					//EditText，用来显示QR文本
	private Button	  fbtnOK;					//按钮，用来开始创建
	private View	  fvParent;					//父视图
	private onQRDoneListener fOnQRDoneListener = null;	//事件，创建QR后调用
	
	//********************************
	//入口参数：
	//AParent：父视图
	//********************************
	public void GraphQREngineWork(Context AContext,View AParent)
	{
		fvParent = AParent;
		RelativeLayout rl = (RelativeLayout)fvParent.findViewById(R.id.et_QRLayout);
		rl.setVisibility(View.VISIBLE);
		
		fedtQR = (EditText)AParent.findViewById(R.id.et_EdtQR);
		fbtnOK   = (Button)AParent.findViewById(R.id.et_btnQROK);
		fbtnOK.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v) 
			{
				// Blank or whitespace-only input skips encoding. The text that gets encoded is the
				// untrimmed original, so leading and trailing spaces become part of the QR
				// content.
				if(!fedtQR.getText().toString().trim().equals(""))
				{
					Bitmap b = generateQR(fedtQR.getText().toString());
					// A failed encode gives null, and that press ends without notifying the
					// listener.
					if(b!=null)
					{
						if(fOnQRDoneListener!=null) 
						{
							fOnQRDoneListener.onQRDone(b);
						}
					}
				}
				// This runs on every press, including blank input, so the keyboard closes whether
				// or not a code was made.
				InputMethodManager imm = (InputMethodManager)AContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(fedtQR.getWindowToken(),0);				
			}
		});
	}
	//********************************
	//设置QR创建完成后调用的事件
	//********************************
	public void setOnQRDoneListener(onQRDoneListener AOnQRDoneListener)
	{
		fOnQRDoneListener = AOnQRDoneListener;//将传入的对象赋值
	}
	//********************************
	//设置当前显示的文本
	//********************************
	public void setText(String AText)
	{
		// Throws NullPointerException if called before GraphQREngineWork, since fedtQR is only
		// assigned there; it does not start encoding.
		fedtQR.setText(AText);
	}
	//生成二维码
	private Bitmap generateQR(String AContent)
	{
		Bitmap bitmap = null;
		try 
		{
			QRCodeWriter qwriter = new QRCodeWriter();			
			// Asks for a 400x400 matrix; any encoding failure lands in the empty catch, so callers
			// only ever see null.
			// UTF-8, as the encoder's default ISO-8859-1 turns other scripts into '?'.
			BitMatrix bmx = qwriter.encode(AContent,BarcodeFormat.QR_CODE,400,400,Collections.singletonMap(EncodeHintType.CHARACTER_SET,"UTF-8"));
			bitmap = toBitmap(bmx);						
		} 
		catch (Exception e) {}		
		return bitmap;
	}
	//将BitMatrix转换为bitmap
	private Bitmap toBitmap(BitMatrix Matrix)
	{
		int w = Matrix.getWidth();
		int h = Matrix.getHeight();
		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        for (int x = 0; x < w; x++)
        {
            for (int y = 0; y < h; y++) 
            {
                // Each matrix cell becomes one pixel, so the bitmap matches the matrix size; at
                // 400x400 that is 160,000 setPixel calls inside the click handler.
                image.setPixel(x, y, Matrix.get(x, y)?Color.BLACK:Color.WHITE);
            }
        }
		return image;
	}	
	//********************************
	//当QR创建完成后发生的回调
	//********************************
	public interface onQRDoneListener
	{
		public void onQRDone(Bitmap ABmp);	//传递生成的Bitmap
	}
}
