/*
 * Shows the first registration page and keeps its name, email, password and gender inputs in
 * static fields. RegistrationTwoFragment reads those fields when it validates and submits the
 * form, so this fragment's view must have been created before sign-up is pressed.
 */
package com.jalvorio.an.actiontracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalvorio.an.actiontracker.util.GlobalMethod;

public class RegistrationOneFragment extends Fragment {

    GlobalMethod gm;

    /**
     * Static so that getGender and the other fragment can reach the current inputs without holding
     * an instance; each onCreateView replaces them.
     */
    static View view;
    static EditText etName, etEmail, etPW, etConfirmPW;
	static RadioGroup genderRG;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		gm = new GlobalMethod(getActivity());
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_reg_one, container, false);
		etName = (EditText)view.findViewById(R.id.name);
		etEmail = (EditText)view.findViewById(R.id.email);
		etPW = (EditText)view.findViewById(R.id.pw);
		etConfirmPW = (EditText)view.findViewById(R.id.confirm_pw);
		genderRG = (RadioGroup)view.findViewById(R.id.gender_rg);
        return view;
	}
	
	public static String getGender(){
		
		// Needs a checked button: getCheckedRadioButtonId() returns -1 when none is selected. The
		// button's visible text is returned, which RegistrationTwoFragment compares with "M".
		RadioButton genderRB = (RadioButton)view.findViewById(genderRG.getCheckedRadioButtonId());
		return genderRB.getText().toString();
		
	}
	
}
