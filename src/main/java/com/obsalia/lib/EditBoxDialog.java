/*
 * Builds a full-screen text entry dialog in code and reports the outcome through
 * KartHelper.postAndroidResult under the name EditBox. One flags integer packs the input kind,
 * password and capitalisation options and the keyboard return action; onCreate maps it onto the
 * EditText input type and IME options. Pressing OK or the keyboard action posts "1" with the text
 * and dismisses the dialog. Cancelling or dismissing posts "0" with empty text, and mIsEnded lets
 * only the first of these paths post.
 */
package com.obsalia.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditBoxDialog extends Dialog 
{
    /**
     * Flag bits: bit 0 is multi-line, bits 1 to 5 the input kind, bits 8 and 9 password and no
     * suggestions, bits 10 to 12 capitalisation, and bits 16 to 19 the return key action.
     */
    private final int kEditInputFlagMultiLine               = 1;
	
	private final int kEditInputFlagEmailAddr               = 1 << 1;
	private final int kEditInputFlagNumeric                 = 1 << 2;
	private final int kEditInputFlagDecimal                 = 1 << 3;
	private final int kEditInputFlagPhoneNumber             = 1 << 4;
	private final int kEditInputFlagUrl                     = 1 << 5;
	
	private final int kEditInputFlagPassword                = 1 << 8;
	private final int kEditInputFlagSensitive               = 1 << 9;
	
	private final int kEditInputFlagInitialCapsWord         = 1 << 10;
	private final int kEditInputFlagInitialCapsSentence     = 1 << 11;
	private final int kEditInputFlagInitialCapsAllCharacters= 1 << 12;
	
	private final int kEditInputReturnTypeDone              = 1 << 16;
	private final int kEditInputReturnTypeSend              = 1 << 17;
	private final int kEditInputReturnTypeSearch            = 1 << 18;
	private final int kEditInputReturnTypeGo                = 1 << 19;	
	
	private EditText mInputEditText;
	private Button mButtonOK;
	private TextView mTextViewTitle;
	
	private final String mTitle;
	private final String mText;
	private final int    mFlags;
	private final int    mMaxLength;
	private final String mOKText;
	/**
	 * Set by the first onEndDialog call; later calls return without posting anything.
	 */
	private boolean      mIsEnded;
	
	/**
	 * Only stores the options for onCreate; the dialog style is found by name, and a maxLength of
	 * 0 or less means no limit.
	 */
	public EditBoxDialog(Context pContext, String pTitle, String pText, String pOKText, int flags, int maxLength) {
		super(pContext, pContext.getResources().getIdentifier("MyDialogNoTitleBar", "style", pContext.getPackageName()));
	      
		mIsEnded = false;
		mTitle = pTitle;
		mText = pText;
		mFlags = flags;
		mMaxLength  = maxLength;
		mOKText = pOKText;
	}
	
	@Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
		
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);      
        
        // An empty title leaves the title row out entirely.
        if(mTitle.length() > 0) {
      	    mTextViewTitle = new TextView(getContext());
            LinearLayout.LayoutParams textviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);          
            textviewParams.leftMargin = textviewParams.rightMargin = this.convertDipsToPixels(10.0f);      
            mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            layout.addView(mTextViewTitle, textviewParams);
            mTextViewTitle.setText(mTitle);
        }
		
        LinearLayout hlayout = new LinearLayout(getContext());
        hlayout.setOrientation(LinearLayout.HORIZONTAL);
        
        mInputEditText = new EditText(getContext());
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);          
        editTextParams.leftMargin = editTextParams.rightMargin = this.convertDipsToPixels(10.0f);      
        // Weight 1 lets the edit box take whatever width the OK button does not use.
        editTextParams.weight = 1;
        hlayout.addView(mInputEditText, editTextParams);
        
        mButtonOK = new Button(getContext());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);          
        buttonParams.leftMargin = buttonParams.rightMargin = this.convertDipsToPixels(10.0f);
        buttonParams.gravity = Gravity.CENTER;
        mButtonOK.setText(mOKText);
        hlayout.addView(mButtonOK, buttonParams);
        
        LinearLayout.LayoutParams llayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(hlayout, llayoutParams);
        
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pClickedView) {            
            	onEndDialog(true);
            }
        });
        
		// Multi-line shows three lines with text starting at the top; the input type also gets the
		// multi-line flag below.
		if ((this.mFlags & kEditInputFlagMultiLine) != 0) {
			mInputEditText.setSingleLine(false);
			mInputEditText.setGravity(Gravity.TOP | Gravity.START);
			mInputEditText.setLines(3);
		}
        
        mInputEditText.setText(mText);
        setContentView(layout, layoutParams);
        // Keeps the status bar hidden while the dialog is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		int oldImeOptions = mInputEditText.getImeOptions();
		// No-extract keeps the keyboard from replacing the dialog with its own full-screen editor,
		// as it can in landscape.
		mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
	    int inputType = 0;
	    // Read again so the no-extract flag is kept when the return action is added below.
	    oldImeOptions = mInputEditText.getImeOptions();
	    
	    // Only one kind applies; if several kind bits are set, the first match in this order wins,
	    // so email beats numeric.
	    if ((this.mFlags & kEditInputFlagEmailAddr) != 0) {
	    	inputType |= (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	    } else if ((this.mFlags & kEditInputFlagNumeric) != 0) {
	    	inputType |= (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
	    } else if ((this.mFlags & kEditInputFlagDecimal) != 0) {
	    	inputType |= (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    } else if ((this.mFlags & kEditInputFlagPhoneNumber) != 0) {
	    	inputType |= (InputType.TYPE_CLASS_PHONE);
	    } else if ((this.mFlags & kEditInputFlagUrl) != 0) {
	    	inputType |= (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	    } else {
	    	inputType |= (InputType.TYPE_CLASS_TEXT);
	    }
		
		if ((this.mFlags & kEditInputFlagMultiLine) != 0) {
			inputType |= (InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
		// For example, numeric plus password (flags 4 | 256 = 260) keeps the number class and
		// signed flag and gains the number password variation; email plus password swaps the email
		// variation for the text password one.
		if ((this.mFlags & kEditInputFlagPassword) != 0) {
			// The password variation takes the place of the kind's own; numbers have their own one.
			inputType = (inputType & ~InputType.TYPE_MASK_VARIATION) | ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
					? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}		
		if ((this.mFlags & kEditInputFlagSensitive) != 0) {
			inputType |= (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		if ((this.mFlags & kEditInputFlagInitialCapsWord) != 0) {
			inputType |= (InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		}
		if ((this.mFlags & kEditInputFlagInitialCapsSentence) != 0) {
			inputType |= (InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		}
		if ((this.mFlags & kEditInputFlagInitialCapsAllCharacters) != 0) {
			inputType |= (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); 
		}
		
		mInputEditText.setInputType(inputType);
		// Return actions are exclusive too and are checked as Done, Send, Search, then Go; with
		// none set the key has no action.
		if ((this.mFlags & kEditInputReturnTypeDone) != 0) {
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_DONE);
		} else if ((this.mFlags & kEditInputReturnTypeSend) != 0) {
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEND);
		} else if ((this.mFlags & kEditInputReturnTypeSearch) != 0) {
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEARCH);
		} else if ((this.mFlags & kEditInputReturnTypeGo) != 0) {
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_GO);
		} else {
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_NONE);
		}		
		
		if(mMaxLength > 0) {
	        // Replaces any existing filters with the single length filter.
	        mInputEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mMaxLength)});
		}
	    
	    // Posted 200 ms ahead, so focus, the cursor move to after the initial text and the
	    // keyboard request run after onCreate has returned.
	    Handler initHandler = new Handler();
	    initHandler.postDelayed(new Runnable() {
            public void run() {
                mInputEditText.requestFocus();
		        mInputEditText.setSelection(mInputEditText.length());
		        openKeyboard();
            }
        }, 200);
	    
        mInputEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {            	
            	// Any real action id ends the dialog; IME_NULL comes from the Enter key and counts
            	// only on key down, so the matching key up does not end it again.
            	if (actionId != EditorInfo.IME_NULL
        				|| (actionId == EditorInfo.IME_NULL 
        				  && event != null 
        				  && event.getAction()==KeyEvent.ACTION_DOWN)) {
            	    onEndDialog(true);
            	    return true;
            	}
            	return false;
            }
        });
        
		// Both listeners report a cancel, but after OK the mIsEnded guard turns them into no-ops,
		// and a cancel followed by its dismiss posts only once.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
        	    onEndDialog(false);
			}
		});		
		
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
        	    onEndDialog(false);
			}
		});		
	}	
    
	/**
	 * With bSetText true it posts "1" and the text, hides the keyboard and dismisses; with false
	 * it posts "0" and empty text without dismissing, since the cancel and dismiss listeners call
	 * it. mIsEnded is set first, so the dismiss triggered here re-enters and returns at once.
	 */
	private void onEndDialog(boolean bSetText) {
        if(!mIsEnded) {
        	mIsEnded = true;
        	if(bSetText) {
        		String[] rets = new String[2];
        		rets[0] = "1"; // OK
        		rets[1] = mInputEditText.getText().toString();	
        		KartHelper.postAndroidResult("EditBox", rets);
        	    closeKeyboard();
                this.dismiss();
        	}
        	else {
        		String[] rets = new String[2];
        		rets[0] = "0"; // Cancel
        		rets[1] = "";
        		KartHelper.postAndroidResult("EditBox", rets);        		
        	}
        }    	
    }	
	
	/**
	 * Rounds to whole pixels; for example, 10 dp at density 1.5 gives 15 px.
	 */
	private int convertDipsToPixels(float pDIPs) {
        float scale = this.getContext().getResources().getDisplayMetrics().density;
        return Math.round(pDIPs * scale);
	}	

	private void openKeyboard() {
	    InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Flag 0 asks for the keyboard without forcing it.
	    imm.showSoftInput(mInputEditText, 0);
	}
	
    private void closeKeyboard() {
 	    InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Uses the edit box's window token, so it must still be attached, which holds because this
	    // runs before dismiss.
	    imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
    }	
}
