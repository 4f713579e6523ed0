package calvivo.com.student.tabbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import calvivo.com.student.R;

/**
 * The pay tab only inflates a static layout. It has no state and no listeners.
 */
public class PayFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_pay, container, false);

		return view;
	}
}
