/*
 * Displays contacts in a RecyclerView list and, when a search string is set, colours each row's
 * name and phone so the first case-insensitive match is white and the rest uses the dimmed
 * speech-to-text colour. The owner fills the list with setContacts and sets the search string with
 * setHighLightText; onBindViewHolder then hands each contact and that string to Holder.draw, which
 * also loads the contact photo. Both setters only store state, so the owner has to refresh the
 * list afterwards.
 */
package com.telvitor.dashlinq.speechtotext;

import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.cover.GlideApp;

import java.util.ArrayList;
import java.util.List;

public class SelectContactsAdapter extends RecyclerView.Adapter<SelectContactsAdapter.Holder> {
    private final List<FlattenContact> mContacts = new ArrayList<>();
    private String highLightText;

    /**
     * Returns null instead of throwing when the index is negative or past the end, so callers must
     * check for null.
     */
    public FlattenContact getItem(int index) {
        if (index < 0 || mContacts.size() <= index) return null;
        return mContacts.get(index);
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not reach the adapter; no change notification is sent here.
     */
    void setContacts(List<FlattenContact> contacts) {
        mContacts.clear();
        mContacts.addAll(contacts);
    }

    void setHighLightText(String highLightText) {
        this.highLightText = highLightText;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.draw(mContacts.get(position), highLightText);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return Holder.init(LayoutInflater.from(parent.getContext()), parent);
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        private final TextView mTitleTextView;
        private final TextView mSubTitleTextView;
        private final ImageView mIconImageView;

        private Holder(@NonNull View itemView) {
            super(itemView);
            mTitleTextView = itemView.findViewById(R.id.titleTextView);
            mSubTitleTextView = itemView.findViewById(R.id.subtitleTextView);
            mIconImageView = itemView.findViewById(R.id.iconImageView);
        }

        /**
         * Matches on lower-cased copies of both strings, so "bel" finds "Bell". Example: text
         * "Anna Bell" with "bel" gives startIndex 5, a white span over 5..8 and, since length 9 is
         * greater than 8, a dimmed span over 8..9. With no match the whole text is dimmed.
         */
        private Spannable highlightText(String text, String highlightText) {
            Spannable wordToSpan = new SpannableString(text);

            int startIndex = text.toLowerCase().indexOf(highlightText.toLowerCase());
            if (startIndex >= 0) {
                if (startIndex != 0) {
                    wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.speech_to_text_unselected_color)), 0, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                wordToSpan.setSpan(new ForegroundColorSpan(Color.WHITE), startIndex, startIndex + highlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The trailing span is only added when characters remain after the match, so a
                // match at the very end leaves no empty span.
                if (text.length() > startIndex + highlightText.length()) {
                    wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.speech_to_text_unselected_color)), startIndex + highlightText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.speech_to_text_unselected_color)), 0, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return wordToSpan;
        }

        public static Holder init(@NonNull LayoutInflater inflater, ViewGroup parent) {
            return new Holder(inflater.inflate(R.layout.speach_text_contact_item, parent, false));
        }

        public void draw(FlattenContact contact, String highLightText) {
            // With a null or empty search string the raw name and phone are shown with no spans.
            if (TextUtils.isEmpty(highLightText)) {
                mTitleTextView.setText(contact.mName);
                mSubTitleTextView.setText(contact.mPhone);
            } else {
                mTitleTextView.setText(highlightText(contact.mName, highLightText));
                mSubTitleTextView.setText(highlightText(contact.mPhone, highLightText));
            }
            // A null or empty photo string shows the placeholder directly; otherwise the photo is
            // loaded through Glide with the same placeholder shown until it arrives.
            if (!TextUtils.isEmpty(contact.mPhoto)) {
                GlideApp.with(mIconImageView)
                        .load(Uri.parse(contact.mPhoto))
                        .placeholder(R.drawable.ic_no_cover)
                        .into(mIconImageView);
            } else {
                mIconImageView.setImageResource(R.drawable.ic_no_cover);
            }
        }
    }
}
