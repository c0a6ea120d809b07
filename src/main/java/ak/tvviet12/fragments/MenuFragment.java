/*
 * Builds the side menu: two ListViews backed by MenuAdapter, filled with MenuItem objects whose
 * labels and icons come from string and drawable resources. A tap looks up the item at that
 * position, asks it for a Fragment and hands that Fragment to the host AKActivity through
 * switchContent. Login and registration buttons in the same layout open dialog fragments. The
 * fragment keeps references to those dialogs so that repeated taps don't stack them. The lists are
 * created in onActivityCreated before the adapters, and the adapters keep the same list objects,
 * so addMenuItems only needs to fill them and call notifyDataSetChanged.
 */
package ak.tvviet12.fragments;

import ak.tvviet12.AKActivity;
import ak.tvviet12.R;
import ak.tvviet12.dialogs.LoginDialogFragment;
import ak.tvviet12.dialogs.RegistrationDialogFragment;
import ak.tvviet12.menus.MenuItem;
import ak.tvviet12.menus.MoviesMenu;
import ak.tvviet12.menus.RestartMenu;
import ak.tvviet12.menus.SeriesMenu;
import ak.tvviet12.menus.SettingMenu;
import ak.tvviet12.menus.SupportMenu;
import ak.tvviet12.menus.TvGroupMenu;
import ak.tvviet12.menus.TvOnDemandMenu;
import ak.tvviet12.menus.TvOnlineMenu;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Items of the main list R.id.list; MenuAdapter and onItemClick both index into this same list
     * object, so a position in the view is a position here.
     */
    private List<MenuItem> mItems ;
    private MenuAdapter mAdapter;
    /**
     * Holds the TvGroupMenu instance made by addMenuItems, and is replaced with a new one each
     * time the menu is rebuilt.
     */
    MenuItem mTvGroupMenu;
    
    ListView mFirstMenu;
    private List<MenuItem> mItems2 ;
    private MenuAdapter mAdapter2;
    
    LinearLayout fb_share;
    /**
     * Last dialog shown by each button, null until the first tap; onClick checks these before
     * opening another copy.
     */
    private DialogFragment mLogin;
    private DialogFragment mRegister;

  

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout_ attributes on the layout's root element are not
        // applied.
        View v = inflater.inflate(R.layout.menu, null);
        v.findViewById(R.id.user_login).setOnClickListener(this);
        // If the layout has no user_registration view, findViewById returns null and the
        // NullPointerException is caught, so the login button is still wired.
        try {
            v.findViewById(R.id.user_registration).setOnClickListener(this);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fresh lists on every activity creation; because the instance is retained, this also
        // drops items built for a previous activity, including the RestartMenu bound to it.
        this.mItems = new ArrayList<MenuItem>();
        this.mItems2 = new ArrayList<MenuItem>();
        
        mFirstMenu = (ListView) getView().findViewById(R.id.list);
        ListView settingMenu = (ListView) getView().findViewById(R.id.list2);
        
        // The lists must exist before this, since MenuAdapter keeps the list reference it is given
        // rather than a copy.
        mAdapter = new MenuAdapter(getActivity(), this.mItems);
        mAdapter2 = new MenuAdapter(getActivity(), this.mItems2);
        
        mFirstMenu.setAdapter(mAdapter);
        mFirstMenu.setOnItemClickListener(this);
        
        settingMenu.setAdapter(mAdapter2);
        settingMenu.setOnItemClickListener(this);
        
        // Filling happens after the adapters are attached, so the notifyDataSetChanged calls in
        // addMenuItems reach both ListViews.
        this.addMenuItems();
        
        // Gives the main list focus when the menu first shows; onResume repeats this on later
        // returns.
        mFirstMenu.requestFocus();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	 // mFirstMenu is null until onActivityCreated has run.
    	 if(mFirstMenu != null) {
    		  
          	mFirstMenu.requestFocus();
          }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its dialog references, across configuration changes; views and
        // item lists are still rebuilt each time.
        this.setRetainInstance(true);
    }

    /**
     * Rebuilds the main list from scratch. The order of the adds sets the positions: TvOnlineMenu
     * is 0, SeriesMenu 4 and RestartMenu 7. It calls getString, so the fragment must be attached.
     */
    private void addMenuItems() {

        this.mItems.clear();
        this.mItems2.clear();
        
        TvOnlineMenu tvOnlineMenu = new TvOnlineMenu();
        this.addItem(tvOnlineMenu, R.string.tv_online, R.drawable.ic_action_tv_light);

        TvGroupMenu tvGroupMenu = new TvGroupMenu();
        this.addItem(tvGroupMenu, R.string.tv_group, R.drawable.ic_action_location_web_site);
        
        mTvGroupMenu = tvGroupMenu;

        TvOnDemandMenu tvOnDemandMenu = new TvOnDemandMenu();
        this.addItem(tvOnDemandMenu, R.string.tv_ondemand, R.drawable.ic_action_tv_ondemand_light);
        
        MoviesMenu moviesMenu = new MoviesMenu();
        this.addItem(moviesMenu, R.string.films, R.drawable.ic_action_movies_light);
        
        SeriesMenu seriesMenu = new SeriesMenu();
        this.addItem(seriesMenu, R.string.series, R.drawable.ic_action_movies_light);
        
        SettingMenu settMenu = new SettingMenu();
        settMenu.setLabel(getString(R.string.settings));
        settMenu.setImage(R.drawable.ic_action_settings_light);
        mItems.add(settMenu);
        
        SupportMenu supportMenu = new SupportMenu();
        supportMenu.setLabel(getString(R.string.support));
        supportMenu.setImage(R.drawable.ic_action_google_play);
        mItems.add(supportMenu);
        
        RestartMenu restartMenu = new RestartMenu();
        restartMenu.setLabel(getString(R.string.restart));
        restartMenu.setImage(R.drawable.ic_action_alert);
        // The cast throws ClassCastException if the host activity is not an AKActivity.
        restartMenu.setActivity((AKActivity) getActivity());
        mItems.add(restartMenu);
        
        this.mAdapter.notifyDataSetChanged();
        this.mAdapter2.notifyDataSetChanged();
    }

    

    /**
     * Resolves the label to text at build time; the icon stays a resource id that MenuAdapter
     * turns into a Drawable when it draws the row.
     */
    private void addItem(MenuItem item, int label, int icon) {
        item.setLabel(this.getString(label));
        item.setImage(icon);
        this.mItems.add(item);
    }

    /**
     * Does nothing when detached or when the host is not an AKActivity, so a tap then has no
     * effect.
     */
    private void switchFragment(Fragment fragment) {
        if ( getActivity() == null ) {
            return;
        }

        if (getActivity() instanceof AKActivity) {
            AKActivity ma = (AKActivity) getActivity();
            ma.switchContent(fragment);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem item =null;
        // Both ListViews share this listener, so the parent's id decides which list the position
        // indexes.
        switch(parent.getId()) {
        case R.id.list:
        	item = this.mItems.get(position);
        	break;
        case R.id.list2:
        	  item = this.mItems2.get(position);
              break;
        }

        

        // Clicks from any other view leave item null and are ignored.
        if ( item == null ) {
            return;
        }

        // Items that return no fragment do nothing here.
        Fragment f = item.getFragment();

        if ( f != null ) {
            this.switchFragment(f);
        }
    }

    
    /**
     * Draws each MenuItem as a menu_item row with a text1 label and an icon, reading directly from
     * the list it was given.
     */
    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<MenuItem> mList;
        private Context mContext;

        public MenuAdapter(Context context, List<MenuItem> items) {
            this.mContext = context;
            this.mLayoutInflater = LayoutInflater.from(context);
            this.mList = items;
        }

        @Override
        public int getCount() {
            return this.mList.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return this.mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            MenuItem item = this.mList.get(position);
            
            // Reuses a recycled row when one is given, which is why every field is set below.
            View view = convertView;
            if(view == null)
             view = this.mLayoutInflater.inflate(R.layout.menu_item, parent, false);
            
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            int resID = item.getImage();

            if ( resID != 0 ) {
                Drawable d = this.mContext.getResources().getDrawable(resID);
                icon.setImageDrawable(d);
            } else {
                // Clears the icon for items whose image is 0; otherwise a recycled row would keep
                // the previous item's icon.
                icon.setImageDrawable(null);
            }

            text.setText(item.getLabel());


            return view;
        }
    }

    @Override
    public void onClick(View v) {
        final AKActivity act = (AKActivity) getActivity();

        switch (v.getId()) {
        case R.id.user_login: {            
            
            // If the last login dialog still reports it is showing, the tap does nothing.
            if (mLogin != null && ((LoginDialogFragment) mLogin).isShowing()) {
                return;
            }
            mLogin = LoginDialogFragment.newInstance();
            
            mLogin.show(getActivity().getFragmentManager(), "Login");
            
            break;
        }
        case R.id.user_registration: {
            // Acts as a toggle: a showing registration dialog is closed, otherwise a new one is
            // opened. dismissAllowingStateLoss avoids an exception if state was already saved.
            if (mRegister != null && ((RegistrationDialogFragment) mRegister).isShowing()) {
                mRegister.dismissAllowingStateLoss();
            } else {
                mRegister = new RegistrationDialogFragment();
                mRegister.show(getActivity().getFragmentManager(), "Register");
            }
            break;
        }
        }
    }

    
}
