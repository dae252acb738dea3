/*
 * Downloads a PDF from the URL in the launching intent to a fixed file in the app data directory,
 * then shows it in a PDFView. start builds that intent. FileDownloadHelper runs the download and
 * reports through FileDownloaded, which loads the file only when the result string is "success".
 * Every preview writes to the same TempPdf.pdf path, so each download replaces the previous file.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.webservice.FileDownloadHelper;
import com.joanzapata.pdfview.PDFView;

import java.io.File;

public class PdfPreviewActivity extends Activity implements View.OnClickListener
{
	public static final String KEY_INTENT_URL = "PdfPreviewActivity.KEY_INTENT_URL";

	
	public static void start(Context context, String url)
	{
		Intent intent = new Intent(context, PdfPreviewActivity.class);
		intent.putExtra(KEY_INTENT_URL, url);
		context.startActivity(intent);

	}
	
	private FileDownloadHelper mFileDownloadHelper;
	private PDFView mPdfView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        if( PerfSettingHelper.instance(getApplication()).loadTablet() )
		    setContentView(R.layout.activity_pdf_preview_panel);
        else
	        setContentView(R.layout.activity_pdf_preview);

		Utils.setOnClickListener(this, R.id.imageview_close, this);

		// The "" default turns a missing key into an empty string. An empty URL leaves the screen
		// open with nothing downloaded or shown.
		String url = getIntent().getExtras().getString( KEY_INTENT_URL, "");
		if(url.isEmpty())
			return;

		mFileDownloadHelper = new FileDownloadHelper();
		mFileDownloadHelper.execute( url, getPdfPath(), new FileDownloaded() );
		
		mPdfView = (PDFView) findViewById(R.id.pdfview);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();


    }
	
	@Override
	public void onClick(View view)
	{
		int i = view.getId();
		if (i == R.id.imageview_close) {
			finish();
		}
	}
	
	public static String getPdfPath()
	{
		// The path is built from MainActivity.instance(), so that instance must exist when this is
		// called.
		return Utils.getDataDir( MainActivity.instance().getApplicationContext() )  + "/" + getPdfFileName();
	}
	
	public static String getPdfFileName()
	{
		return "TempPdf.pdf";
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public class FileDownloaded extends AjaxCallback<String>
	{
		@Override
		public void callback(String url, String object, AjaxStatus status)
		{
			// Any result other than the exact string "success", including null, leaves the view
			// empty.
			if(object==null || !object.equals("success"))
				return;

			File file = new File( getPdfPath() );
	   		mPdfView.fromFile( file )
               .defaultPage(1)
               .enableSwipe(true)
               .load();		
		}
	}
}
