/*
 * Builds the rows of a contact detail list and binds them into RecyclerView holders. The
 * constructor flattens the contact into an ordered list of typed entries: phones, emails and URLs,
 * then nickname, company block, birthday, address and notes. Phone, email and URL rows get action
 * icons and tap, double-tap and long-press handling. Phones are routed to Utils.performCallAction,
 * and emails and URLs to system intents. The other rows show plain text with a type label.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailAdapter extends DetailActivityAdapter<ContactDetailAdapter.EntryHolder>
{
    /**
     * These codes tag entries only; display order comes from the order in which the constructor
     * adds entries, not from these numbers.
     */
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_URL = 3;
    public static final int TYPE_COMPANY = 4;
    public static final int TYPE_ADDRESS = 5;
    public static final int TYPE_BIRTHDAY = 6;
    public static final int TYPE_NOTES = 7;
    public static final int TYPE_NICK_NAME = 8;

    /**
     * Entries of the same type are always added next to each other, and the divider logic in
     * onBindEntryViewHolder depends on that.
     */
    private ArrayList<ContactEntry> mEntries;

    private int mColorCode;
    private Contact mContactData;
	/**
	 * Action sets for phone rows, loaded once from the GUI context: one for ordinary numbers and
	 * one for numbers found among smart contacts.
	 */
	private ArrayList<DialAction> mItemDialActions;
	private ArrayList<DialAction> mSmartItemDialActions;

	public ContactDetailAdapter(Context context, Contact contact)
    {
        super(context);

        mContactData = contact;
        mEntries = new ArrayList<ContactEntry>();
        mColorCode = Theme.getColor("@contact_detail_number_color");

        // Phone entries keep cUri as data, which is used for dialing, smart lookup and the flag,
        // and uri as the text shown in the row.
        for (Contact.Entry entry : mContactData.getPhones())
            mEntries.add(new ContactEntry(TYPE_PHONE, entry.cUri, entry.label, entry.uri));
        for (Contact.Entry entry : mContactData.getEmails())
            mEntries.add(new ContactEntry(TYPE_EMAIL, entry.cUri, entry.label));
        for (Contact.Entry entry : mContactData.getUrls())
            mEntries.add(new ContactEntry(TYPE_URL, entry.cUri, entry.label));

		List<String> companyLines = new ArrayList<String>();
		List<String> nickNameLines = new ArrayList<String>(2);
		String company = mContactData.getCompany();
		String title = mContactData.getJobTitle();
		String nickname = mContactData.getNickName();
		String department = mContactData.getDepartment();
		// The company is skipped when it equals the display name, so the name is not repeated. The
		// remaining company, title and department become a single row, one per line; for example,
		// a title and a department alone give two lines.
		if (!TextUtils.isEmpty(company) && !TextUtils.equals(company, mContactData.getDisplayName()))
			companyLines.add(company);
		if (!TextUtils.isEmpty(title))
			companyLines.add(title);
		if (!TextUtils.isEmpty(department))
			companyLines.add(department);
		if (!TextUtils.isEmpty(nickname))
			nickNameLines.add(nickname);

		if (!nickNameLines.isEmpty())
		{
			String nickNames = TextUtils.join("\n", nickNameLines);
			mEntries.add(new ContactEntry(TYPE_NICK_NAME, nickNames, null));
		}
		if (!companyLines.isEmpty())
		{
			String companies = TextUtils.join("\n", companyLines);
			mEntries.add(new ContactEntry(TYPE_COMPANY, companies, null));
		}
		if (!TextUtils.isEmpty(mContactData.getBirthday()))
			mEntries.add(new ContactEntry(TYPE_BIRTHDAY, mContactData.getBirthday(), null));
		if (!TextUtils.isEmpty(mContactData.getAddress()))
			mEntries.add(new ContactEntry(TYPE_ADDRESS, mContactData.getAddress(), null));
		if (!TextUtils.isEmpty(mContactData.getNotes()))
			mEntries.add(new ContactEntry(TYPE_NOTES, mContactData.getNotes(), null));

	    mItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActions);
	    mSmartItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActionsSmart);
    }

    @Override
    public EntryHolder onCreateEntryViewHolder(ViewGroup parent)
    {
        View itemView = mInflater.inflate(R.layout.contact_detail_row, parent, false);
        return new EntryHolder(itemView);
    }

    @Override
    protected void onBindEntryViewHolder(EntryHolder holder, int position)
    {
        ContactEntry entry = mEntries.get(position);
        // Stored on the holder because the gesture listener reads holder.entry when a gesture
        // fires, so it acts on the row bound right now.
        holder.entry = entry;

        if (isUriType(entry))
            bindUriHolder(entry, holder);
        else
            bindMiscHolder(entry, holder);

        // A bottom divider appears only on rows after the first and before the last two, and only
        // when the next row has another type. With five entries, only rows 1 and 2 can get one. A
        // top divider marks the first row of each type group.
        boolean drawBottom = position > 0 && position < mEntries.size() - 2 && mEntries.get(position + 1).type != entry.type;
        boolean drawTop = position == 0 || mEntries.get(position - 1).type != entry.type;
        holder.topDivider.setVisibility(drawTop ? View.VISIBLE : View.GONE);
        holder.bottomDivider.setVisibility(drawBottom ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getEntriesCount()
    {
        return mEntries.size();
    }

    public static class ContactEntry
    {
        public int type;
        public String data;
        private String label;
        private String uri;

        /**
         * For entries without a separate display address; phones use the four-argument form.
         */
        public ContactEntry(int type, String data, String label)
        {
            this.type = type;
            this.data = data;
            this.label = label;
            uri = "";
        }

        public ContactEntry(int type, String data, String label, String uri)
        {
            this.type = type;
            this.data = data;
            this.label = label;
            this.uri = uri;
        }
    }

    public class EntryHolder extends RecyclerView.ViewHolder
    {
        ContactEntry entry;
        TextView phoneNumber;
        TextView phoneLabel;
        ImageView flagView;
        View topDivider;
        View bottomDivider;
        LinearLayout actionsView;

        public EntryHolder(View v)
        {
            super(v);
            phoneNumber = (TextView) v.findViewById(R.id.txt_phone);
            phoneLabel = (TextView) v.findViewById(R.id.txt_label);
            flagView = (ImageView) v.findViewById(R.id.flag);
            topDivider = v.findViewById(R.id.top_divider);
            bottomDivider = v.findViewById(R.id.bottom_divider);
            actionsView = (LinearLayout) v.findViewById(R.id.contact_actions);

			// One detector per row tells apart single tap, double tap and long press, and gives
			// each its own DialActionSet; the long press returns true to consume the event.
			GestureDetector gestureDetector = new GestureDetector("Contact detail", new GestureDetector.GestureListener()
			{
				@Override
				public void onClick(View v)
				{
					performAction(entry, DialActionSet.dialActionSetForSingleTap());
				}

				@Override
				public void onDoubleClick(View v)
				{
					performAction(entry, DialActionSet.dialActionSetForDoubleTap());
				}

				@Override
				public boolean onLongClick(View v)
				{
					performAction(entry, DialActionSet.dialActionSetForLongPress());
					return true;
				}
			});
			gestureDetector.setToView(v);

        }
    }

	/**
	 * Plain info rows get no actions, no flag and no click handling, and their label text comes
	 * from the entry type.
	 */
	private void bindMiscHolder(ContactEntry entry, EntryHolder holder)
	{
		holder.phoneNumber.setText(entry.data);
		holder.actionsView.setVisibility(View.GONE);
		holder.flagView.setVisibility(View.INVISIBLE);
		holder.itemView.setClickable(false);
		switch (entry.type)
		{
			case TYPE_COMPANY:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_company));
				break;
			case TYPE_ADDRESS:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_address));
				break;
			case TYPE_BIRTHDAY:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_birthday));
				break;
			case TYPE_NOTES:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_notes));
				break;
			case TYPE_NICK_NAME:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_nick_name));
				break;
		}
	}

	private void bindUriHolder(ContactEntry entry, EntryHolder holder)
	{
		holder.itemView.setClickable(true);
		final String data = entry.data;
		switch (entry.type)
		{
			case TYPE_EMAIL:
				holder.phoneNumber.setText(data);
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.email));
				holder.flagView.setVisibility(View.INVISIBLE);
				addSingleActionView(holder.actionsView, R.drawable.ic_email_white_24px, v -> sendEmail(data));
				break;
			case TYPE_PHONE:
			{
				// Shows the display form entry.uri, while everything below works with data.
				holder.phoneNumber.setText(entry.uri);
				holder.phoneLabel.setText(entry.label);

				// A number counts as smart when Instance.Contacts.Smart.find returns a match; that
				// changes the text color, the action set and the icon tint.
				boolean isSmartNumber = Instance.Contacts.Smart.find(data) != null;
				if (isSmartNumber)
					holder.phoneNumber.setTextColor(Theme.getColorInt("@contact_smart"));

				// Per-row action buttons appear only when the contact has two or more phone
				// numbers.
				if (mContactData.getPhones().size() < 2)
				{
					holder.actionsView.setVisibility(View.GONE);
				}
				else
				{
					Utils.addActionViews(holder.actionsView, data, isSmartNumber,
							isSmartNumber ? mSmartItemDialActions : mItemDialActions,
							mInflater, R.layout.contact_detail_list_action,
							isSmartNumber ? Theme.getColorInt("@contact_smart") : mColorCode,
							"contact_detail_list");
				}
				// The flag comes from the country code resolved for the number; when no drawable
				// is found, the flag view is left as it was.
				ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(data);
				Drawable flag = Utils.getSmartContactDrawable(resolvedPeerAddress.getCountryOlympicCode());
				if (flag != null)
				{
					holder.flagView.setImageDrawable(flag);
					holder.flagView.setVisibility(View.VISIBLE);
				}

				break;
			}
			case TYPE_URL:
				holder.phoneNumber.setText(data);
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.cd_website));
				holder.flagView.setVisibility(View.INVISIBLE);
				addSingleActionView(holder.actionsView, R.drawable.web, v -> openUrl(data));
				break;
		}
	}

	/**
	 * Reuses the first child of the actions layout and inflates one only when the layout is empty.
	 * It hides any further children a recycled holder may still hold from phone actions, so
	 * exactly one icon shows.
	 */
	private void addSingleActionView(LinearLayout actionsView, @DrawableRes int res, View.OnClickListener onClickListener)
	{
		if (actionsView.getChildCount() == 0)
			mInflater.inflate(R.layout.contact_detail_list_action, actionsView);

		ImageView iv = (ImageView) actionsView.getChildAt(0);
		iv.setVisibility(View.VISIBLE);
		Drawable drawable = AndroidUtil.getDrawable(res);
		iv.setImageDrawable(drawable);
		DrawableUtil.setDrawableColor(drawable, mColorCode);
		iv.setOnClickListener(onClickListener);
		for (int i = 1; i < actionsView.getChildCount(); i++)
			actionsView.getChildAt(i).setVisibility(View.GONE);
	}

	/**
	 * Phone entries go through Utils.performCallAction with the given set, while email and URL
	 * entries ignore the set and launch an intent. Other types do nothing. A null entry, as in a
	 * holder not yet bound, is ignored.
	 */
	private void performAction(ContactEntry entry, DialActionSet dialActionSet)
	{
		if (entry == null)
			return;
		switch(entry.type)
		{
			case TYPE_PHONE:
				Utils.performCallAction(entry.data, dialActionSet, "contact_detail", null);
				break;
			case TYPE_EMAIL:
				sendEmail(entry.data);
				break;
			case TYPE_URL:
				openUrl(entry.data);
				break;
		}
	}

	private void performCallActionForNumber(DialAction action, ContactEntry entry)
	{
		if (entry == null || !isUriType(entry))
			return;

		performAction(entry, DialActionSet.dialActionSetForDialAction(action));
	}

	private void sendEmail(String email)
	{
		if(email == null) return;
		// ACTION_SENDTO with a bare mailto: URI targets apps that handle mail, and the address is
		// passed in EXTRA_EMAIL.
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		mailIntent.setData(Uri.parse("mailto:"));
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		Context context = AndroidUtil.getContext();
		// Started only when some activity resolves the intent, so with no mail app nothing happens
		// instead of an ActivityNotFoundException.
		if (mailIntent.resolveActivity(context.getPackageManager()) != null)
			context.startActivity(mailIntent);
	}

	public void openUrl(String url)
	{
		if (url == null)
			return;
		if (url.indexOf(':') < 0)
			url = "http://" + url;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Context context = AndroidUtil.getContext();
		// As with email, the intent is launched only if an activity can handle it.
		if (intent.resolveActivity(context.getPackageManager()) != null)
			context.startActivity(intent);
	}

	/**
	 * Phone, email and URL rows are the clickable ones with action icons; all other types are
	 * bound by bindMiscHolder.
	 */
	private boolean isUriType(ContactEntry entry)
	{
		return entry.type == TYPE_PHONE || entry.type == TYPE_EMAIL || entry.type == TYPE_URL;
	}

}
