/*
 * Renders a list of SpannableString labels as rows with a leading icon that the subclass supplies,
 * using one layout for both the closed view and the dropdown. getView hands off to
 * getDropDownView, which reuses recycled rows through a ViewHolder kept in the view tag. The row
 * at the active position gets its icon tinted and its text drawn in the active color, while every
 * other row uses the normal text color.
 */
package cz.dorvezo.softphone.call.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

import java.util.List;

public abstract class CallActionItemAdapter extends ArrayAdapter<SpannableString> {

    private int mActiveColor;
    private int mNormalColor;
    /**
     * Index of the highlighted row. It is set only in the constructor, so highlighting a different
     * row needs a new adapter.
     */
    private int mActivePosition;

    private Context mContext;

    public CallActionItemAdapter(Context context, List<SpannableString> callActionItems, int activePosition) {
        super(context, R.layout.call_action_item, callActionItems);
        mContext = context;
        mActivePosition = activePosition;

        mActiveColor = AndroidUtil.getColor(R.color.call_action_item_active_color);
        mNormalColor = AndroidUtil.getColor(R.color.call_action_item_normal_color);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed view and the dropdown rows look the same, so both go through one binding
        // path.
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflation and the findViewById lookup happen once per new row. The holder stored in
            // the tag lets a recycled row skip both.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.call_action_item, null);
            holder = new ViewHolder();
            holder.mItemView = (TextView) convertView.findViewById(R.id.item_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String text = getItem(position).toString();
        Drawable itemDrawable = getItemDrawable(position);
        if (position == mActivePosition) {
            DrawableCompat.setTint(itemDrawable, mActiveColor);
        }
        holder.mItemView.setCompoundDrawablesWithIntrinsicBounds(itemDrawable, null, null, null);
        holder.mItemView.setText(text);
        holder.mItemView.setTextColor(position == mActivePosition ? mActiveColor : mNormalColor);

        return convertView;
    }

    /**
     * Called on every bind to get the icon drawn at the start of the text. It must not return null
     * for the active position, because that drawable is passed to setTint.
     */
    protected abstract Drawable getItemDrawable(int position);

    class ViewHolder {
        TextView mItemView;
    }
}
