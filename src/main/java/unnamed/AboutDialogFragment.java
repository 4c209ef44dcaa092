package unnamed;

import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;

public class AboutDialogFragment extends DialogFragment {
	
	public AboutDialogFragment(){
		super();
		// The style is set in the constructor so it is in place before the fragment builds its
		// dialog. Theme 0 keeps the default theme for that style.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View root = inflater.inflate(R.layout.dialog_about, container);
		
		TextView applicationName = ((TextView)root.findViewById(R.id.aboutDialogApplicationName));
		if(MangaMemoApplication.getInstance().getSettings().isPlusApp()){
			applicationName.setText(getString(R.string.plus_app_name));
		}else{
			applicationName.setText(getString(R.string.app_name));
		}
		
		String versionName = null;
		try{
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionName = pInfo.versionName;
		}catch(PackageManager.NameNotFoundException ex){
			versionName = "N/D";
		}
		
		TextView versionTextView = (TextView)root.findViewById(R.id.aboutDialogApplicationVersion);
		versionTextView.setText(getString(R.string.about_dialog_version)+" "+versionName);
		
		Calendar c = Calendar.getInstance();
		Integer year = c.get(Calendar.YEAR);
		
		TextView copyrightTextView = ((TextView)root.findViewById(R.id.aboutDialogCopyright));
		copyrightTextView.setText("Copyright "+year.toString());
		
		TextView siteTextView = ((TextView)root.findViewById(R.id.aboutDialogSite));
		// Without the link movement method, the anchor built below would show as link text but
		// would not react to taps.
		siteTextView.setMovementMethod(LinkMovementMethod.getInstance());
		String url = "http://www.developer.example";
		siteTextView.setText(Html.fromHtml("<a href=\""+url+"\">"+url+"</a>"));
		
		TextView emailTextView = ((TextView)root.findViewById(R.id.aboutDialogEmail));
		emailTextView.setText("info@developer.example");
		
		TextView disclaimerTextView = ((TextView)root.findViewById(R.id.aboutDialogDisclaimer));
		disclaimerTextView.setMovementMethod(new ScrollingMovementMethod());
		
		return root;
	}

}
