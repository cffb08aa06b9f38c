package com.milerio.android.activity.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.Serializable;

//============================================================================
/**
* Class MessageBoxFragment overrides {@link DialogFragment} to provide an
* AlertDialog providing a message, one title and icon. Buttons come optional.
*/
//============================================================================
public class MessageBoxFragment extends DialogFragment
{
	//========================================================================
	//= Parameters Key Strings                                                  =
	//========================================================================

	protected final static String ARG_TITLE           = "title",     //$NON-NLS-1$
								  ARG_MSG             = "msg",       //$NON-NLS-1$
								  ARG_ICON            = "icon",      //$NON-NLS-1$
								  ARG_BUTTON_POSTIVE  = "buttonPostive",  //$NON-NLS-1$
								  ARG_BUTTON_NEUTRAL  = "buttonNeutral",  //$NON-NLS-1$
								  ARG_BUTTON_NEGATIVE = "buttonNegative"; //$NON-NLS-1$

	//========================================================================
	//= Members and Constants                                                  =
	//========================================================================

	/* Properties */
	private Context   m_ctx        = null;
	/**
	 * Title and message live both in these fields and in the arguments bundle. save copies them
	 * out and load copies them back, so the bundle is the copy used once onCreateDialog runs.
	 */
	private String    m_sTitle     = null,
			          m_sMessage   = null;
	/**
	 * -1 is the default here, and load returns the same -1 when the bundle has no icon entry.
	 */
	private int       m_nResIcon   = -1;
	/**
	 * A null button is left out of the dialog. Passing false to a button setter stores null.
	 */
	private ButtonInfo    m_btPositive = null,
			              m_btNeutral  = null,
			              m_btNegative = null;


	//========================================================================
	//= Method Implementations                                                =
	//========================================================================

	//------------------------------------------------------------------------
	/**
	* Initialize the non-visual properties of the {@link MessageBoxFragment}.
	*
	* @param  ctx Application Contextual information for resolving string resources.
	* @param  sTitle   The title string of the message box.
	* @param  sMessage The message string to precent to user.
	* @param  nResIcon The resource ID of the icon.
	*/
	//------------------------------------------------------------------------
	protected void init ( Context ctx, String sTitle, String sMessage,
			              int nResIcon )
	//------------------------------------------------------------------------
	{
		// Copy title and message
		m_ctx        = ctx;
		// init only fills the fields. Nothing reaches the arguments until save runs, and save
		// needs a bundle already attached.
		m_sTitle     = sTitle;
		m_sMessage   = sMessage;
		m_nResIcon   = nResIcon;
	}

	//------------------------------------------------------------------------
	/**
	* Create a new {@link MessageBoxFragment} object with a title,
	* a message string and an icon.
	* 
	* Use this factory method to create a message box and declare the properties.
	*
	* @see MessageBoxFragment#createInfo
	* @see MessageBoxFragment#createQuestion
	*
	* @param  ctx Application Contextual information for resolving string resources.
	* @param  sTitle   The title string of the message box.
	* @param  sMessage The message string to precent to user.
	* @param  nResIcon The resource ID of the icon.
	*/
	//------------------------------------------------------------------------
	public static MessageBoxFragment create ( Context ctx, String sTitle,
			                                  String sMessage, int nResIcon )
	//------------------------------------------------------------------------
	{
		// Each factory method attaches an arguments bundle, which save and every setter write
		// into. A fragment made with new and given no bundle has nowhere to save to.
		MessageBoxFragment frag = new MessageBoxFragment();
		frag.init(ctx, sTitle, sMessage, nResIcon);
		// save writes into getArguments(), so the bundle must be attached before the first save.
		frag.setArguments(new Bundle());
		// Without this call the bundle stays empty, and load would read null for title and message
		// and -1 for the icon.
		frag.save();
		return frag;
	}

	//------------------------------------------------------------------------
	/**
	* Create a new {@link MessageBoxFragment} object with a title,
	* a message string, an icon, an OK-Button and a Listener for the
	* OK buttons action.
	* 
	* @param  ctx Application Contextual information for resolving string resources.
	* @param  sTitle    The title string of the message box.
	* @param  sMessage  The message string to precent to user.
	* @param  nResIcon  The resource ID of the icon.
	* @param  listener  The listener on action of the OK button.
	*/
	//------------------------------------------------------------------------
	public static MessageBoxFragment createInfo ( Context ctx, String sTitle,
			                                      String sMessage, int nResIcon,
			                                      DialogInterface.OnClickListener listener )
	//------------------------------------------------------------------------
	{
		// ctx is kept by init and is needed below to resolve android.R.string.ok into the caption.
		MessageBoxFragment frag = new MessageBoxFragment();
		frag.init(ctx, sTitle, sMessage, nResIcon);
		// No explicit save here: setPositiveButton saves all fields, including the title, message
		// and icon set by init.
		frag.setArguments(new Bundle());
		
		// Set OK button with listener
		frag.setPositiveButton(true, android.R.string.ok, listener);

		// Return fragment
		return frag;
	}

	//------------------------------------------------------------------------
	/**
	* Create a new {@link MessageBoxFragment} object with a title,
	* a question, an icon, a YES and a NO button and their
	* event handlers (the texts of the buttons are predefined).
	* 
	* @param  ctx 	The application context.
	* @param  sTitle	The title string of the message box.
	* @param  sMessage    The question string to ask.
	* @param  nResIcon  The resource ID of the icon.
	* @param  lstPositive  The listener of the YES button
	* @param  lstNegative  The listener of the NO button
	*/
	//------------------------------------------------------------------------
	public static MessageBoxFragment createQuestion ( Context ctx, String sTitle,
			                                          String sMessage, int nResIcon,
			                                          DialogInterface.OnClickListener lstPositive,
			                                          DialogInterface.OnClickListener lstNegative )
	//------------------------------------------------------------------------
	{
		// ctx must not be null: both button captions are resolved through it from
		// android.R.string.yes and no.
		MessageBoxFragment frag = new MessageBoxFragment();
		frag.init(ctx, sTitle, sMessage, nResIcon);
		frag.setArguments(new Bundle());
		
		// Set positive and negative buttons
		frag.setPositiveButton(true, android.R.string.yes, lstPositive);
		// Each button setter saves again and rewrites all six entries, so the bundle ends up with
		// title, message, icon and both buttons.
		frag.setNegativeButton(true, android.R.string.no, lstNegative);

		// Return fragment
		return frag;
	}

	//------------------------------------------------------------------------
	/**
	* Save the MessageBox content and properties into the arguments.
	*/
	//------------------------------------------------------------------------
	protected void save()
	//------------------------------------------------------------------------
	{
		// Writes every field on each call, so the bundle always mirrors the current state. A field
		// changed without a later save is overwritten by load when the dialog is built.
		Bundle bdl = getArguments();
		bdl.putString(ARG_TITLE, m_sTitle);
		bdl.putString(ARG_MSG, m_sMessage);
		bdl.putInt(ARG_ICON, m_nResIcon);
		// Unset buttons are stored as null entries, which load reads back as null, meaning no
		// button.
		bdl.putSerializable(ARG_BUTTON_POSTIVE, m_btPositive);
		bdl.putSerializable(ARG_BUTTON_NEUTRAL, m_btNeutral);
		bdl.putSerializable(ARG_BUTTON_NEGATIVE, m_btNegative);
	}

	//------------------------------------------------------------------------
	/**
	* Read the MessageBox content and properties from the arguments.
	*/
	//------------------------------------------------------------------------
	protected void load()
	//------------------------------------------------------------------------
	{
		// Replaces whatever the fields held with the bundle contents.
		Bundle bdl = getArguments();
		m_sTitle = bdl.getString(ARG_TITLE);
		m_sMessage = bdl.getString(ARG_MSG);
		// Falls back to -1 when the key is absent, matching the field default.
		m_nResIcon = bdl.getInt(ARG_ICON, -1);
		m_btPositive = (ButtonInfo)bdl.getSerializable(ARG_BUTTON_POSTIVE);
		m_btNeutral  = (ButtonInfo)bdl.getSerializable(ARG_BUTTON_NEUTRAL);
		m_btNegative = (ButtonInfo)bdl.getSerializable(ARG_BUTTON_NEGATIVE);
	}

	//------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	//------------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	//------------------------------------------------------------------------
	{
		// Loads first, so the dialog is always built from the arguments bundle rather than from
		// whatever the fields hold at this moment.
		load();
		AlertDialog.Builder builder = new
	    		AlertDialog.Builder(getActivity())
	    		.setIcon(m_nResIcon)
	    		.setTitle(m_sTitle)
	    		.setMessage(m_sMessage)
	    		.setCancelable(true);
	    // Each button is added only when set. With none set, the dialog can still be dismissed
	    // because it is cancelable.
	    ButtonInfo btInfo;
		if (m_btPositive!=null) {
			btInfo = m_btPositive;
			builder.setPositiveButton(btInfo.m_sButtonText, btInfo.m_listener);
		}
		if (m_btNeutral!=null) {
			btInfo = m_btNeutral;
			builder.setNeutralButton(btInfo.m_sButtonText, btInfo.m_listener);
		}
		if (m_btNegative!=null) {
			btInfo = m_btNegative;
			builder.setNegativeButton(btInfo.m_sButtonText, btInfo.m_listener);
		}
	    return builder.create();
	}

	//========================================================================
	//= Methods                                                               =
	//========================================================================

	//------------------------------------------------------------------------
	/**
	* Set the title of the MessageBox.
	* 
	* @param  title The title string object.
	*/
	//------------------------------------------------------------------------
	public MessageBoxFragment setTitle ( String title )
	//------------------------------------------------------------------------
	{
		// Each setter saves at once and returns this, so calls can be chained. Once the dialog has
		// been built, a change shows only when onCreateDialog runs again.
		m_sTitle = title;
		save();
		return this;
	}

	//------------------------------------------------------------------------
	/**
	* Set the message of the MessageBox.
	*
	* @param  message The message string object.
	*/
	//------------------------------------------------------------------------
	public MessageBoxFragment setMessage ( String message )
	//------------------------------------------------------------------------
	{
		m_sMessage = message;
		save();
		return this;
	}

	//------------------------------------------------------------------------
	/**
	* Set the icon of the MessageBox.
	*
	* @param  resIcon  The resource ID of the icon.
	*/
	//------------------------------------------------------------------------
	public MessageBoxFragment setIcon ( int resIcon )
	//------------------------------------------------------------------------
	{
		m_nResIcon = resIcon;
		save();
		return this;
	}

	//------------------------------------------------------------------------
	/**
	* Define the POSITIVE button resources and the listener on action.
	* 
	* @param  bEnable     Enable/Disable the button.
	* @param  sCaption    The caption string.
	* @param  listener    The listener for the button action.
	*/
	//------------------------------------------------------------------------
	public MessageBoxFragment setPositiveButton( boolean bEnable, String sCaption,
			                                     DialogInterface.OnClickListener listener )
	//------------------------------------------------------------------------
	{
		// false clears the button and ignores caption and listener.
		if (bEnable) {
			m_btPositive = new ButtonInfo(sCaption, listener);
		} else {
			m_btPositive = null;
		}
		save();
		return this;
	}

	//------------------------------------------------------------------------
	/**
	* Define the POSITIVE button resources and the listener on action.
	* 
	* @param  bEnable     Enable/Disable the button.
	* @param  nResCaption The resource ID of the caption of the button.
	* @param  listener    The listener for the button action
	*/
	//------------------------------------------------------------------------
	public MessageBoxFragment setPositiveButton( boolean bEnable, int nResCaption,
			                                     DialogInterface.OnClickListener listener )
	//------------------------------------------------------------------------
	{
		// Resolves the caption through the context stored by init, so m_ctx must be set before
		// this overload is used.
		return setPositiveButton(bEnable, m_ctx.getString(nResCaption), listener);
	}
	//------------------------------------------------------------------------
	/**
	* Define the NEUTRAL button resources and the listener on action.
	* 
	* @param  bEnable     Enable/Disable the button.
	* @param  sCaption    The caption string.
	* @param  listener    The listener for the button action
	*/
	//------------------------------------------------------------------------
	public MessageBoxFragment setNeutralButton( boolean bEnable, String sCaption,
			                                    DialogInterface.OnClickListener listener )
	//------------------------------------------------------------------------
	{
		// Same rule as setPositiveButton: false removes the neutral button.
		if (bEnable) {
			m_btNeutral = new ButtonInfo(sCaption, listener);
		} else {
			m_btNeutral = null;
		}
		save();
		return this;
	}

	//------------------------------------------------------------------------
	/**
	* Define the NEUTRAL button resources and the listener on action.
	* 
	* @param  bEnable     Enable/Disable the button.
	* @param  nResCaption The resource ID of the caption of the button.
	* @param  listener    The listener for the button action
	*/
	//------------------------------------------------------------------------
	public MessageBoxFragment setNeutralButton( boolean bEnable, int nResCaption,
			                                    DialogInterface.OnClickListener listener )
	//------------------------------------------------------------------------
	{
		// Needs the context from init, like the positive overload.
		return setNeutralButton(bEnable, m_ctx.getString(nResCaption), listener);
	}

	//------------------------------------------------------------------------
	/**
	* Define the NEGATIVE button resources and the listener on action.
	* 
	* @param  bEnable     Enable/Disable the button.
	* @param  sCaption    The caption string.
	* @param  listener    The listener for the button action
	*/
	//------------------------------------------------------------------------
	public MessageBoxFragment setNegativeButton( boolean bEnable, String sCaption,
			                                     DialogInterface.OnClickListener listener )
	//------------------------------------------------------------------------
	{
		// Same rule as setPositiveButton: false removes the negative button.
		if (bEnable) {
			m_btNegative =new ButtonInfo(sCaption, listener);
		} else {
			m_btNegative = null;
		}
		save();
		return this;
	}

	//------------------------------------------------------------------------
	/**
	* Define the NEGATIVE button resources and the listener on action.
	* 
	* @param  bEnable     Enable/Disable the button.
	* @param  nResCaption The resource ID of the caption of the button.
	* @param  listener    The listener for the button action
	*/
	//------------------------------------------------------------------------
	public MessageBoxFragment setNegativeButton( boolean bEnable, int nResCaption,
			                                     DialogInterface.OnClickListener listener )
	//------------------------------------------------------------------------
	{
		// Needs the context from init, like the positive overload.
		return setNegativeButton(bEnable, m_ctx.getString(nResCaption), listener);
	}

	//========================================================================
	//= Inner Class                                                           =
	//========================================================================

	//------------------------------------------------------------------------
	/**
	* Class ButtonInfo saves the Button properties. Details of this class are
	* private and not used elsewhere.
	*/
	//------------------------------------------------------------------------
	private static class ButtonInfo implements Serializable
	//------------------------------------------------------------------------
	{
		/**
		 * Fixed identity for the serialized form. Change it only if the stored fields change
		 * incompatibly.
		 */
		private static final long serialVersionUID = -2865728724447700069L;

		//--- Properties and Locals ---*
		String m_sButtonText;
		/**
		 * Handed to the builder as is. On click it receives the dialog and the which-button value.
		 */
		transient DialogInterface.OnClickListener m_listener;

		//--- Constructors ---*

		//------------------------------------------------------------------------
		ButtonInfo(String buttonText, DialogInterface.OnClickListener listener)
		//------------------------------------------------------------------------
		{
			m_sButtonText = buttonText;
			m_listener = listener;
		}
	}
}
