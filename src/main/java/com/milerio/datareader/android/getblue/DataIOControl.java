/*
 * A compound view that inflates its own layout, caches its child views, and passes clicks to one
 * optional listener. The configure button and the background both report onConfigureButtonClicked,
 * while the send button reports onSendDataButtonClicked through its own handler. setStatus
 * recolours the title, description and background and swaps the icon for each connection state,
 * and setIsDataSource switches the type label. While no listener is set, clicks are ignored.
 */
package com.milerio.datareader.android.getblue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DataIOControl extends LinearLayout implements View.OnClickListener
{
	private ImageView statusView;
	private TextView title;
	private TextView description;
	private TextView type;
	private LinearLayout background;
	private ImageButton configureButton;
	private Button sendDataButton;
	private DataIOControlListener listener;
	/**
	 * Defaults to true, but the type label is only filled in once setIsDataSource is called.
	 */
	private boolean isDataSource = true;
	
	/**
	 * Both shorter constructors chain to the three-argument one, so inflation and wiring happen
	 * exactly once.
	 */
	public DataIOControl(Context context)
	{
		this(context, null);
	}

	public DataIOControl(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public DataIOControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Attaching to this view makes the inflated children part of it, which the findViewById
		// lookups below depend on.
		inflater.inflate(R.layout.data_io_control, this, true);
		
		statusView = (ImageView) this.findViewById(R.id.data_io_control_status_image_view);
		title = (TextView) this.findViewById(R.id.data_io_control_title);
		description = (TextView) this.findViewById(R.id.data_io_control_description);
		background = (LinearLayout) this.findViewById(R.id.data_io_control_background);
		configureButton = (ImageButton) this.findViewById(R.id.data_io_control_configure_button);
		sendDataButton = (Button) this.findViewById(R.id.data_io_control_send_data_button);
		type = (TextView) this.findViewById(R.id.data_io_control_type);
		
		configureButton.setOnClickListener(this);
		background.setOnClickListener(this);
		// A separate anonymous listener keeps send clicks out of onClick, which would report them
		// as configure clicks.
		sendDataButton.setOnClickListener(new View.OnClickListener()
		{            
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.onSendDataButtonClicked();
				}
			}
		});
	}
	
	public void setDataIOControlListener(DataIOControlListener listener)
	{
		this.listener = listener;
	}
	
	public void setTitle(String title)
	{
		this.title.setText(title);
	}

	public void setDescription(String description)
	{
		this.description.setText(description);
	}

	/**
	 * The state must not be null, since switching on a null enum throws NullPointerException. Each
	 * case sets the same four properties; Inactive uses the neutral icon.
	 */
	public void setStatus(DataIOControlState state)
	{
		switch (state)
		{
			case Connected:
				title.setTextColor(getResources().getColor(R.color.status_connected_foreground));
				description.setTextColor(getResources().getColor(R.color.status_connected_foreground));
				background.setBackgroundColor(getResources().getColor(R.color.status_connected_background));
				statusView.setImageResource(R.drawable.icon_connected);
				break;

			case Connecting:
				title.setTextColor(getResources().getColor(R.color.status_connecting_foreground));
				description.setTextColor(getResources().getColor(R.color.status_connecting_foreground));
				background.setBackgroundColor(getResources().getColor(R.color.status_connecting_background));
				statusView.setImageResource(R.drawable.icon_connecting);
				break;

			case Disconnected:
				title.setTextColor(getResources().getColor(R.color.status_disconnected_foreground));
				description.setTextColor(getResources().getColor(R.color.status_disconnected_foreground));
				background.setBackgroundColor(getResources().getColor(R.color.status_disconnected_background));
				statusView.setImageResource(R.drawable.icon_disconnected);
				break;

			case Inactive:
				title.setTextColor(getResources().getColor(R.color.status_inactive_foreground));
				description.setTextColor(getResources().getColor(R.color.status_inactive_foreground));
				background.setBackgroundColor(getResources().getColor(R.color.status_inactive_background));
				statusView.setImageResource(R.drawable.icon_neutral);
				break;
		}
	}

	public void setIsDataSource(boolean isDataSource)
	{
		this.isDataSource = isDataSource;
		this.type.setText(this.isDataSource ? R.string.main_datasource : R.string.main_datasink);
	}

	/**
	 * Shared by the configure button and the background, so tapping either opens configuration.
	 */
	@Override
	public void onClick(View v)
	{
		if (listener != null)
		{
			listener.onConfigureButtonClicked();
		}
	}

	/**
	 * Callbacks for the two kinds of click; they run on the thread that delivers view clicks.
	 */
	public interface DataIOControlListener
	{
		public void onConfigureButtonClicked();

		public void onSendDataButtonClicked();
	}

	public static enum DataIOControlState
	{
		Inactive, Disconnected, Connecting, Connected
	}
}
