/*
 * List adapter that inflates one row per item with an icon and two text lines, taken from a labels
 * array and a parallel second-line array. The closed view shows no icon. In the drop-down, the
 * icon comes from a TypedArray by position or, with the second constructor, is the installed
 * application icon found by using each label as a package name.
 */
package com.selronor.smasist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAndTextAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    private String[] mStrings;
    private TypedArray mIcons;
    private String[] mAppName;
    private int mViewResourceId;
    private Context mContext;

    /**
     * Icons are taken by position from the TypedArray, and rows have no second line.
     */
    public ImageAndTextAdapter(Context context, int itemResourceId,
                               String[] strings, TypedArray icons) {
        super(context, itemResourceId, strings);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mStrings = strings;
        mIcons = icons;
        // All entries stay null, so the second line is blank. mContext also stays null, which is
        // fine because it is read only when mIcons is null, and only the other constructor sets
        // that.
        mAppName = new String[strings.length];
        mViewResourceId = itemResourceId;
    }

    /**
     * appname must be at least as long as strings because both are indexed by the same position.
     * Each string is later used as a package name to look up an icon.
     */
    public ImageAndTextAdapter(Context context, int itemResourceId,
                               String[] strings, String[] appname) {
        super(context, itemResourceId, strings);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mStrings = strings;
        mIcons = null;
        mAppName = appname;
        mViewResourceId = itemResourceId;
        mContext = context;
    }

    @Override
    public int getCount() {
        // The count and items come from mStrings, not from ArrayAdapter's own copy of the list.
        return mStrings.length;
    }

    @Override
    public String getItem(int i) {
        return mStrings[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored. The icon is cleared on
        // purpose, so the closed view shows only text.
        View r = mInflater.inflate(mViewResourceId, null);
        ((ImageView) r.findViewById(R.id.option_icon))
                .setImageDrawable(null);
        ((TextView) r.findViewById(R.id.option_text)).setText(mStrings[position]);
        ((TextView) r.findViewById(R.id.option_text2)).setText(mAppName[position]);
        return r;
    }

    private View _getDropdownView(int position, View convertView,
                                  ViewGroup parent) {
        View r = mInflater.inflate(
                mViewResourceId, null);
        if (mIcons != null) {
            ((ImageView) r.findViewById(R.id.option_icon))
                    .setImageDrawable(mIcons.getDrawable(position));
        } else {
            // If no installed package matches the label, the exception is printed and the layout's
            // default icon stays.
            ImageView iconView = ((ImageView) r.findViewById(R.id.option_icon));
            try {
                iconView.setImageDrawable(mContext.getPackageManager().getApplicationIcon(mStrings[position]));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        ((TextView) r.findViewById(R.id.option_text)).setText(mStrings[position]);
        ((TextView) r.findViewById(R.id.option_text2)).setText(mAppName[position]);
        return r;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return _getDropdownView(position, convertView, parent);
    }
}
