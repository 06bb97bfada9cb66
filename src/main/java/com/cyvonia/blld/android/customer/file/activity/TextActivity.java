/*
 * Shows the text of a file in a scrolling view, read with the GBK charset and rebuilt line by
 * line. onCreate reads the file bean and display flags from the Intent. initView then finds the
 * file from the "filepath" and "filename" extras and loads its contents. initEvent wires the back
 * layout to finish and the right layout to gotoDetail.
 */
package com.cyvonia.blld.android.customer.file.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.activity.BaseWatcherActivity;
import com.cyvonia.blld.android.customer.utils.CheckHitUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 预览txt文档 
 *
 */
public class TextActivity extends BaseWatcherActivity implements JsonConst, ConstantField{
	LayoutProportion layoutProportion;
	private RelativeLayout backLayout;
	private RelativeLayout rightLay;
	private ImageView gobackImage;
	private TextView titleTxt, content; 
	private FileBean fileBean;
	private int type;
	private boolean showDel;
	/**
	 * True shows the right title button; false makes it INVISIBLE, so it still keeps its place in
	 * the layout.
	 */
	private Boolean showRightBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CheckHitUtil.initSystemBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.txt_layout);
		layoutProportion = BLApp.getInstance().getProportion();
		fileBean = (FileBean)getIntent().getSerializableExtra("extra_file_bean");
		type = getIntent().getIntExtra("type", 0);
		showDel = getIntent().getBooleanExtra("show_del_btn", false);
		showRightBtn = getIntent().getBooleanExtra("show_right_btn", false);
		initView();
		initEvent();
	}
	
	private void initEvent() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoDetail();
			}
		});
	}
	
	private void gotoDetail() {
		
	}
	
	private void initView() {
		gobackImage = (ImageView)findViewById(R.id.commu_title_left_image);
		backLayout = (RelativeLayout)findViewById(R.id.backLayout);
		rightLay = (RelativeLayout) findViewById(R.id.doc_title_rigth);
		Helper.setHeightAndWidth(gobackImage, layoutProportion.title_backH, layoutProportion.title_backW);
		titleTxt = (TextView)findViewById(R.id.doc_name);
		String filePath= getIntent().getStringExtra("filepath"); // 文件路径
		String fileName = getIntent().getStringExtra("filename"); // 文件名称
		titleTxt.setText(fileName);
		// Caps the title at 65% of the layout width, so for layoutW 1000 a long name is held to
		// 650 pixels.
		titleTxt.setMaxWidth((int) (layoutProportion.layoutW * 0.65));
		content = (TextView) findViewById(R.id.txt_content);
		if(showRightBtn) {
			rightLay.setVisibility(View.VISIBLE);
		}else {
			rightLay.setVisibility(View.INVISIBLE);
		}
		//先在目录下按文件名查找，找不到再把路径本身当作文件
		File file = new File(filePath, fileName);
		if(!file.exists()) {
			file = new File(filePath);
			if(!file.exists()) {
		        // On a missing file only the toast is shown, and the content view keeps its layout
		        // default.
		        T.showShort(this, "您所选的文件不存在或已删除");
	        	return;
			}
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		    // Bytes are decoded as GBK; readLine strips each line ending, and the loop re-adds a
		    // single "\n", so "\r\n" endings become "\n".
		    InputStreamReader reader = new InputStreamReader(is, "GBK");
		    BufferedReader bf = new BufferedReader(reader); 
	        String line;  
	        StringBuilder s = new StringBuilder();
	        while ((line = bf.readLine()) != null) {  
	        	s.append(line).append("\n");
	        }
	        // Text is set only after the whole file has been read, so a read error partway leaves
	        // the content view unchanged.
	        content.setText(s.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the FileInputStream releases the file handle that the reader chain wraps.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
