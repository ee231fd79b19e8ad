/*
 * Shows saved phone numbers in a RecyclerView and turns row clicks into single-row selection that
 * enables or disables the main activity's four toolbar buttons. Rows come from the list given at
 * construction, and the Hebrew or English row layout is chosen once from app settings. Binding
 * highlights the row whose index is in selected_position. Each click rebinds the old and new rows.
 * Each toolbar listener captures the selected item, so the buttons act on that row until another
 * click replaces or clears them.
 */
package dratanix.com.applisend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

// phones recycler view
public class RvPhonesAdapter extends RecyclerView.Adapter<RvPhonesAdapter.ViewHolder>
{

    /**
     * RecyclerView.NO_POSITION (-1) means no row is selected; onClick resets it to NO_POSITION when
     * a selected row is clicked again.
     */
    public int selected_position = RecyclerView.NO_POSITION; // index of selected item

	private ItemClickListener mClickListener;

	private LayoutInflater mInflater;
	/**
	 * Kept as passed in and read by index, so whoever changes this list must notify the adapter
	 * before the next bind.
	 */
	private List<SavedPhoneNumberInfo> mData;
	/**
	 * Read only in the constructor, so a language change affects only adapters created afterwards.
	 */
	private boolean bIsHebrew;
	private MainActivity _mainActivity;

	// data is passed into the constructor
    RvPhonesAdapter(MainActivity mainActivity, List<SavedPhoneNumberInfo> data) {
		mInflater = LayoutInflater.from(mainActivity);
		mData = data;
		_mainActivity = mainActivity;
		// appSettings must already be set on the activity before this adapter is built.
		bIsHebrew = _mainActivity.appSettings.bIsHebrew();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	// inflates the row layout from xml when needed
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view;
		if (bIsHebrew)
		{
			view = mInflater.inflate(R.layout.phone_info_he, parent, false);
		}
		else
		{
			view = mInflater.inflate(R.layout.phone_info_en, parent, false);
		}
		return new ViewHolder(view);
	}

	// binds the data to the view and textView in each row
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position)
	{
        SavedPhoneNumberInfo phone = mData.get(position);
        holder.tvPhoneNumber.setText(phone.getPhoneNumber());
        holder.tvContactName.setText(phone.getContactName());
        // Rows pending a WhatsApp send get navy, bold text.
        if (phone.getIsPendingWA()) {
            holder.tvPhoneNumber.setTextColor(Color.argb(255, 0, 0, 128));
            holder.tvPhoneNumber.setTypeface(null, Typeface.BOLD);
            holder.tvContactName.setTypeface(null, Typeface.BOLD);
        }
        else {
            // Resets the style explicitly because recycled views keep whatever a previous pending
            // row set on them.
            holder.tvPhoneNumber.setTextColor(Color.argb(255, 0, 0, 0));
            holder.tvPhoneNumber.setTypeface(null, Typeface.NORMAL);
            holder.tvContactName.setTypeface(null, Typeface.NORMAL);
        }
        holder.tvSendDate.setText(phone.getLastDate());
        // Every bind sets the background in both cases, so a recycled row never keeps an old
        // highlight.
        holder.itemView.setBackgroundColor(selected_position == position ? _mainActivity.getResources().getColor(R.color.colorSelectedPhone, null) : Color.TRANSPARENT);
    }

	// returns number of rows.
	@Override
	public int getItemCount()
	{
		return mData.size();
	}

	/**
	 * Opens the system screen for inserting a new contact with the number prefilled; a null number
	 * does nothing.
	 */
	public static void addToContacts(Context context, String phoneNumber)
    {
        if (phoneNumber != null)
        {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            context.startActivity(intent);
        }
    }



    // stores and recycles views as they are scrolled off screen
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		TextView tvPhoneNumber; // phone number
        TextView tvContactName; // contact name
		TextView tvSendDate; // send date

		public ViewHolder(View itemView)
		{
			super(itemView);

			tvPhoneNumber = itemView.findViewById(R.id.tvPhoneNumber);
            tvContactName = itemView.findViewById(R.id.tvContactName);
            tvSendDate = itemView.findViewById(R.id.tvSendDate);

			itemView.setOnClickListener(this);
		}

		@Override
        public void onClick(View v)
		{
            // The holder has no adapter position while its row is being removed or the data is
            // changing, so such clicks are ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
            {
                return;
            }
            // Redraw the old selection
            notifyItemChanged(selected_position);
            // Clicking the already selected row toggles the selection off and disables all toolbar
            // actions.
            if (selected_position == getAdapterPosition())
            {
                selected_position = RecyclerView.NO_POSITION;

                // Disable all toolbar buttons if nothing is selected
                _mainActivity.tb_whatsapp.setBackground(_mainActivity.getResources().getDrawable(R.drawable.tb_whatsapp_disabled, null));
                _mainActivity.tb_whatsapp.setOnClickListener(null);

                _mainActivity.tb_sms.setBackground(_mainActivity.getResources().getDrawable(R.drawable.tb_sms_disabled, null));
                _mainActivity.tb_sms.setOnClickListener(null);

                _mainActivity.tb_add_to_contacts.setBackground(_mainActivity.getResources().getDrawable(R.drawable.tb_add_to_contacts_disabled, null));
                _mainActivity.tb_add_to_contacts.setOnClickListener(null);

                _mainActivity.tb_delete.setBackground(_mainActivity.getResources().getDrawable(R.drawable.tb_delete_disabled, null));
                _mainActivity.tb_delete.setOnClickListener(null);

                notifyItemChanged(selected_position);
                return;
            }
            else
            {
                // Otherwise the clicked row becomes the new selection and the buttons are wired to
                // it below.
                selected_position = getAdapterPosition();
            }
            notifyItemChanged(selected_position);
            // Captured as final so the listeners below keep this row object even if the list is
            // reloaded later.
            final SavedPhoneNumberInfo listItem = mData.get(selected_position);

            // Enable the buttons for the selected item

            //Whatsapp
            _mainActivity.tb_whatsapp.setBackground(_mainActivity.getResources().getDrawable(R.drawable.tb_whatsapp, null));
            _mainActivity.tb_whatsapp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clears the pending flag in the database before the list reloads, so the row
                    // is redrawn without the bold pending style.
                    if (listItem.getIsPendingWA())
                    {
                        dbHan dbh = new dbHan(_mainActivity.getApplicationContext(), _mainActivity.appSettings.bShouldLog());
                        dbh.setPendingWA(listItem.getPhoneNumber(), 0);
                        dbh.close();

                    }
                    // Passes the current selection to the reload.
                    _mainActivity.LoadPhoneNumbersList(_mainActivity, selected_position);

                    // Without a saved contact the name field holds placeholder text, so an empty
                    // name is passed instead.
                    if (listItem.getHasContact())
                    {
                        _mainActivity.PromptForWhatsAppSend(listItem.getPhoneNumber(), listItem.getContactName());
                    }
                    else
                    {
                        _mainActivity.PromptForWhatsAppSend(listItem.getPhoneNumber(), "");
                    }

                }
            }); // end whatsapp click

            // SMS
            _mainActivity.tb_sms.setBackground(_mainActivity.getResources().getDrawable(R.drawable.tb_sms, null));
            _mainActivity.tb_sms.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Uses the same rule as WhatsApp: a real contact name is passed, otherwise an
                    // empty string.
                    if (listItem.getHasContact())
                    {
                        _mainActivity.PromptForSMSSend(listItem.getPhoneNumber(), listItem.getContactName());
                    }
                    else
                    {
                        _mainActivity.PromptForSMSSend(listItem.getPhoneNumber(), "");
                    }

                }
            }); // end sms click

            // Add To Contacts
            if (!listItem.getHasContact())
            {
                _mainActivity.tb_add_to_contacts.setBackground(_mainActivity.getResources().getDrawable(R.drawable.tb_add_to_contacts, null));
                _mainActivity.tb_add_to_contacts.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        RvPhonesAdapter.addToContacts(_mainActivity, listItem.getPhoneNumber());
                    }
                }); // end add to contacts click
            }
            else
            {
                // If already in contacts then disable "add to contacts" button
                _mainActivity.tb_add_to_contacts.setBackground(_mainActivity.getResources().getDrawable(R.drawable.tb_add_to_contacts_disabled, null));
                _mainActivity.tb_add_to_contacts.setOnClickListener(null);
            }

            // Delete Phone Number
            _mainActivity.tb_delete.setBackground(_mainActivity.getResources().getDrawable(R.drawable.tb_delete, null));
            _mainActivity.tb_delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Passes the contact name only for saved contacts, so the delete prompt never
                    // shows the placeholder text.
                    if (listItem.getHasContact())
                    {
                        _mainActivity.PromptForPhoneNumberDelete(listItem.getPhoneNumber(), listItem.getContactName());
                    }
                    else
                    {
                        _mainActivity.PromptForPhoneNumberDelete(listItem.getPhoneNumber(), "");
                    }

                }
            }); // end delete phone click

        } // end onClick

    } // end viewholder

	// allows clicks events to be caught
	void setClickListener(ItemClickListener itemClickListener)
	{
		// Stores the listener for item clicks.
		this.mClickListener = itemClickListener;
	}

	// callback for item click events
	public interface ItemClickListener
	{
		/**
		 * Receives the clicked view and its adapter position.
		 */
		void onItemClick(View view, int position);
	}

    /**
     * Returns the row at this index of the backing list. An index outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    SavedPhoneNumberInfo getItem(int id)
    {
        return mData.get(id);
    }

}
