/*
 * Builds the login and registration screen and switches it between the two modes. onCreateView
 * inflates the layout and stores it in the view field. It hides social login when it is switched
 * off or no Facebook id is set, then adds the custom registration fields, applies visibility and
 * sets the button labels. toggleMode flips the shared loginMode flag and re-runs setupButtons and
 * setRegistrationItemsVisibility. Fields with the "phone" mask get a length cap, a partial-regex
 * filter and a watcher that inserts "(", ") " and "-" as digits are typed.
 */
package com.cyvofen.android.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.ui.RBPBaseSupportFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides UI for the login sections of the app.
 * 
 */
public class RBPLoginFragment extends RBPBaseSupportFragment {
	
	/*
	 * This Constant is for logging purpose, convention is to pass tag of the
	 * Class.
	 */
	private static final String TAG = "RBPLoginFragment";
	
	/**
	 * Set in onCreateView; setupButtons, toggleMode and setRegistrationItemsVisibility read it, so
	 * they must not run before it is set.
	 */
	private View view;
	private boolean loginMode = true;
	
	/**
	 * Length of a fully formatted number: 1 for "(", 3 digits, 2 for ") ", 3 digits, 1 for "-", 4
	 * digits, which makes 14.
	 */
	private final int phoneLength = 14;
	private final String phonePattern = "\\(?\\d{3}\\) \\d{3}\\-\\d{4}";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_login, container, false);

		view.findViewById(R.id.googlePlusButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks do nothing unless the host activity is an RBPOnboardingActivity.
						if (getBaseSupportActivity() instanceof RBPOnboardingActivity) {
							RBPOnboardingActivity loginActivity = (RBPOnboardingActivity) getBaseSupportActivity();
							loginActivity.googlePlusClicked(v);
						}
					}
				});
		
		boolean socialLoginDisabled = 
				getResources().getBoolean(R.bool.disableSocialLogin);
		

		String facebookId = RBPApplication.getInstance().getFacebookId();
		// Either the resource flag or a null or empty Facebook id hides both the heading and the
		// buttons.
		if(socialLoginDisabled || facebookId == null 
				|| facebookId.length() == 0) {
			View socialLoginText = view.findViewById(R.id.socialLoginText);
			View socialLoginContainer = view.findViewById(R.id.socialLoginContainer);
			socialLoginText.setVisibility(View.GONE);
			socialLoginContainer.setVisibility(View.GONE);
		}
		
		// Fields are added first so that the visibility pass right after can hide their container
		// in login mode.
		setRegistrationCustomFields(inflater, view);
		setRegistrationItemsVisibility();
		
		TextView tosText = (TextView) view.findViewById(R.id.tosText);
		tosText.setMovementMethod(LinkMovementMethod.getInstance());
		
		final CheckBox tosCheck = (CheckBox) view.findViewById(R.id.tosCheck);
		final Button registerButton = (Button) view.findViewById(R.id.registerButton);
		// Keeps the register button's enabled state in step with the terms checkbox; setupButtons
		// works out the starting state.
		tosCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				registerButton.setEnabled(isChecked);
			}
			
		});
		
		setupButtons();
		
		
		return view;
	}
	
	public boolean isLoginMode() {
		return loginMode;
	}
	
	/**
	 * Calling this twice returns to the first mode.
	 */
	public void toggleMode() {
		loginMode = !loginMode;
		setupButtons();
		setRegistrationItemsVisibility();
	}
	
	public void setupButtons() {
		Button signInButton = (Button) view.findViewById(R.id.signInButton);
		Button registerButton = (Button) view.findViewById(R.id.registerButton);
		
		if(loginMode) {
			signInButton.setText(R.string.signin);
			registerButton.setText(R.string.register_toggle);
		} else {
			signInButton.setText(R.string.signin_toggle);
			registerButton.setText(R.string.register);
		}
		
		// Enabled is reset on every call and turned off only in registration mode when a non-empty
		// terms text exists and the box is unchecked; login mode always leaves it enabled.
		registerButton.setEnabled(true);
		String tosString = getString(R.string.tosText);
		CheckBox tosCheck = (CheckBox) view.findViewById(R.id.tosCheck);
		if(!loginMode && !tosCheck.isChecked() 
				&& tosString != null && tosString.length() > 0) {
			registerButton.setEnabled(false);
		}
	}
	
	public void setRegistrationItemsVisibility() {
		//Custom registration container
		View customRegistrationContainer = 
				view.findViewById(R.id.customRegistrationContainer);
		if(loginMode) {
			customRegistrationContainer.setVisibility(View.GONE);
		} else {
			customRegistrationContainer.setVisibility(View.VISIBLE);
		}
		
		//Login container
		String loginOnRegistration = 
				getResources().getString(R.string.loginOnRegistration);
		
		View loginContainer = view.findViewById(R.id.loginContainer);
		// Only the exact value "No" hides the login fields during registration; any other value
		// keeps them visible.
		if(!loginMode && loginOnRegistration.equals("No")) {
			loginContainer.setVisibility(View.GONE);
		} else {
			loginContainer.setVisibility(View.VISIBLE);
		}
		
		//TOS Registration container
		View tosContainer = view.findViewById(R.id.tosContainer);
		String tosString = getString(R.string.tosText);
		// The terms section shows only in registration mode with a non-empty terms text.
		if(loginMode || tosString == null || tosString.length() == 0) {
			tosContainer.setVisibility(View.GONE);
		} else {
			tosContainer.setVisibility(View.VISIBLE);
		}
		
		//TOS In-line registration container
		View inlineTOS = view.findViewById(R.id.inlineTOSContainer);
		String inlineTosText = getString(R.string.customTermsOfUseText);
		if(loginMode || inlineTosText == null || inlineTosText.length() == 0) {
			inlineTOS.setVisibility(View.GONE);
		} else {
			inlineTOS.setVisibility(View.VISIBLE);
		}
		
		// This hides the register button in both modes, and nothing here shows it again.
		if(getResources().getBoolean(R.bool.disableRegistration)) {
			View registerButton = 
					view.findViewById(R.id.registerButton);
			registerButton.setVisibility(View.GONE);
		}
	}
	
	public void setRegistrationCustomFields(LayoutInflater inflater,
			View view) {
		// The four arrays are read in parallel up to the prompts' length, so the other three need
		// at least that many entries or indexing throws.
		String[] prompts = getResources().getStringArray(R.array.customFieldPrompts);
		String[] hints = getResources().getStringArray(R.array.customFieldHints);
		String[] names = getResources().getStringArray(R.array.customFieldNames);
		String[] masks = getResources().getStringArray(R.array.customFieldMasks);
		
		for(int i = 0; i < prompts.length; i++) {
			String prompt = prompts[i];
			String hint = hints[i];
			String name = names[i];
			String mask = masks[i];
			
			// Inflated without a parent and then appended to the container below, in array order.
			LinearLayout customField = 
				(LinearLayout) inflater.inflate(
					R.layout.layout_loginfield, null);
			
			TextView promptView = 
					(TextView) customField.findViewById(R.id.customFieldPrompt);
			promptView.setText(prompt);
			
			EditText editText =
					(EditText) customField.findViewById(R.id.customFieldText);
			
			// Only the "phone" mask gets formatting; any other mask leaves the field as plain
			// text.
			if("phone".equals(mask)) {
				// The length filter caps input at 14 characters before the pattern check runs.
				editText.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(phoneLength),
						getPhoneInputFilter()
	            	});
				editText.addTextChangedListener(getPhoneTextWatcher());
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			
			editText.setHint(hint);
			String referrer = 
					RBPApplication.getInstance().getSessionManager().
					getReferralCodeIfNeeded();
			// A non-null referral code is filled in only for the field named "referrer".
			if(name.equals("referrer") && referrer != null) {
				editText.setText(referrer);
			}
			
			LinearLayout customRegistrationContainer = 
					(LinearLayout) view.findViewById(R.id.customRegistrationContainer);
			customRegistrationContainer.addView(customField);
		}
	}
	
	private InputFilter getPhoneInputFilter() {
       return new PartialRegexInputFilter(phonePattern);
    }

	private TextWatcher getPhoneTextWatcher() {
		return new PhoneNumberTextWatcher();
	}
	
	/**
     * Specifies a regular expression that the source text being inserted must
     * partially match.
     *
     * If the resulting text can no longer match the regex, the input is
     * rejected; if it matches or might still match, it is accepted.
     */
    public class PartialRegexInputFilter implements InputFilter {
        private Pattern mPattern;

        /**
         * @param pattern partial text to match
         */
        public PartialRegexInputFilter(String pattern) {
            mPattern = Pattern.compile(pattern);
        }

        @Override
      public CharSequence filter(CharSequence source, int sourceStart, 
      		int sourceEnd, Spanned destination, int destinationStart, 
      		int destinationEnd) {
        	// Rebuilds the text as it would read after the edit: the part before destinationStart,
        	// then the inserted slice, then the part after destinationEnd. For example, inserting
        	// "5" at the end of "(55" gives "(555".
        	String textToCheck = 
        			destination.subSequence(0, destinationStart).toString() + 
        			source.subSequence(sourceStart, sourceEnd) +
        			destination.subSequence(destinationEnd, 
        					destination.length()).toString();
      	
			Matcher matcher = mPattern.matcher(textToCheck);

			// It matched, we're good to go
			if (matcher.matches()) {
			    return null;
			}
			// If we hit the end, it is a partial match and a full match
			// is still possible, so accept it.
			if (matcher.hitEnd()) {
			    return null;
			}
			// Returning an empty string drops the inserted text. For example, "(55a" fails at "a"
			// before the end is reached, so hitEnd is false and the "a" is refused.
			return "";
      }
    }

    protected class PhoneNumberTextWatcher implements TextWatcher {
    	/**
    	 * Set in beforeTextChanged when a single ')' or '-' is deleted with no selection;
    	 * delimiterStart holds its index.
    	 */
    	private boolean deletingDelimiter;
    	/**
    	 * True when the cursor sat just after the deleted character, which is a backspace.
    	 */
    	private boolean deletingBackward;
    	private int delimiterStart;
    	/**
    	 * Guards against re-entry, since the edits made in afterTextChanged fire this watcher
    	 * again.
    	 */
    	private boolean isFormatting;

    	@Override
    	public void afterTextChanged(Editable text) {
    		if(isFormatting) {
    			return;
    		}
    		isFormatting = true;
    		// A delimiter at index 0 is never handled here.
    		if(deletingDelimiter && delimiterStart > 0) {
    			if(deletingBackward) {
    				if(delimiterStart - 1 < text.length()) {
    					// Backspace over a delimiter also removes the character before it. For
    					// example, backspacing the '-' in "(555) 123-" leaves "(555) 123", and
    					// this step trims it to "(555) 12".
    					text.delete(delimiterStart - 1, delimiterStart);
    				}
    			} else {
    				if(delimiterStart < text.length()) {
    					// On forward delete, the character that moved into the delimiter's place
    					// is removed too.
    					text.delete(delimiterStart, delimiterStart + 1);
    				}
    			}
    		}

    		// The first digit typed gets an opening parenthesis, so "5" becomes "(5".
    		if(text.length() == 1) {
    			text.insert(0, "(");
    		}

    		if(text.length() == 4) {
    			// "(555)" is not reached this way; "(555" becomes "(555) ", which has length 6.
    			text.append(") ");
    		}

    		if(text.length() == 9) {
    			// "(555) 123" has length 9 and becomes "(555) 123-".
    			text.append('-');
    		}

    		isFormatting = false;
    	}

    	@Override
    	public void beforeTextChanged(CharSequence s, int start, 
    	int count, int after) {
    		if(isFormatting) {
    			return;
    		}

    		// The selection is read before the change is applied, so it shows where the cursor was
    		// when the key was pressed.
    		int selStart = Selection.getSelectionStart(s);
    		int selEnd = Selection.getSelectionEnd(s);
    		// if deleting before a delimiter,
    		// we need to delete an additional char
    		if (s.length() > 1 && count == 1 && after == 0
    				&& (s.charAt(start) == '-' || s.charAt(start) == ')')
    				&& selStart == selEnd) {
    			deletingDelimiter = true;
    			delimiterStart = start;
    			if(selStart == start + 1) {
    				deletingBackward = true;
    			} else {
    				deletingBackward = false;
    			}
    		} else {
    			// Any other edit clears the flag, so a stale delimiter deletion is never replayed.
    			deletingDelimiter = false;
    		}
    	}

    	/**
    	 * Nothing is needed here because all formatting happens in afterTextChanged.
    	 */
    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, 
    		int count) {
    	}
    }
    
}
