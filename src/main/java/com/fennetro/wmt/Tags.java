package com.fennetro.wmt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennetro.wmt.locationData.LocationWithDuration;
import com.fennetro.wmt.locationData.TagsData;
import com.fennetro.wmt.ui.HalfScreenScrollView;
import com.fennetro.wmt.util.Util;

import java.text.DateFormat;

/**
 * Displays Title strip and scroll bar showing all tagged locations.
 * <p>
 * Allow user to edit tags (view on map, edit tag name, delete tag).
 */
public class Tags extends HalfScreenScrollView {


	private MapLocationOverlay mMapLocationOverlay;
	private TagsData mTags;
	
	public Tags(Fennetro parent, ScrollView sv, HalfScreenScrollView.UiInterface listener, MapLocationOverlay mlo) {
		super(parent, sv, listener); 
		mMapLocationOverlay = mlo;
		mTags = mMapLocationOverlay.getData().getTags();
	}
	
	/**
	 * Note: be sure to follow superclass protocol if overrided:  
	 *   if empty, consider all other data structures empty as well.
	 * 
	 */
	@Override
	public boolean isEmpty() {
		// A null tag list counts as empty, the same as a list with no tags.
		return (mTags == null || mTags.size() == 0);
	}

	@Override
	public synchronized void refresh() {
		// Rebuilds the whole list on every call. All rows are removed and one row is inflated per
		// tag, so anything changed on a row in place is lost at the next refresh.
		LayoutInflater layoutInflater = LayoutInflater.from(mParent);
		
		// Empty main layout
		mLinearLayout.removeAllViews();

	    // Print Tags into main layout
	    for (final TagsData.Tag tag : mTags) {
	       // Inflate a new view hierarchy from the specified tag_line.
	       View line   = layoutInflater.inflate(R.layout.tag_line, null);
	       
	       // Disable clickable feature so people don't think
	       // a click will move to the previous screen. The
	       // edit button will be clickable.
	       line.setClickable(false);
	       line.setLongClickable(false);
	       // The row itself takes no clicks or long clicks; clicks are handled by the listeners
	       // set on its name, date and buttons below.
	       line.setEnabled(false);
	 
	       //----- Begin listeners ----- 
	 
	       // Define a "click location on tag from tag list" listener.
	       View.OnClickListener tagClickListener =  new View.OnClickListener() {
	             // Each row's listeners capture that row's final tag, so clicks always act on the
	             // tag the row was built for.
	             public void onClick(View v) {
	                mMapLocationOverlay.zoomToLocation(tag.getLocation(), true);
	                GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.tags_back_to_main);
	             }
	       };
	 
	      // Now start defining listeners for tag editing events ...
	      // Set text in TextView to Tag name and define listener. 
          setText(line, R.id.tag_name, tag.getName(), tagClickListener, null);
          // Set text in TextView to Date string and define listener. 
	      DateFormat df = DateFormat.getDateInstance();
		  // getTimeInMillis() returns a long. DateFormat.format(Object) accepts a Number as
		  // milliseconds since the epoch, so the period start is printed as a date only, in the
		  // default locale's format.
		  setText(line, R.id.tag_date, 
					df.format(tag.getPeriod().getStart().getTimeInMillis()),
					tagClickListener, null);


	      // Setup handle buttons for editing tags.
          // Define a "edit tag from tag list" listener.
	      View.OnClickListener editTagListener = 
	        new View.OnClickListener() {
	             public void onClick(View v) {
	                mMapLocationOverlay.zoomToLocation(tag.getLocation(), true);
	                editTagDialog(tag);
	        }};
	  	  ImageButton editButton     = (ImageButton)  line.findViewById(R.id.button_edit_tag);
	      editButton.setOnClickListener(editTagListener);

          // Define a "delete tag from tag list" listener.
	      View.OnClickListener deleteListener = 
	        new View.OnClickListener() {
	             public void onClick(View v) {
	                mMapLocationOverlay.zoomToLocation(tag.getLocation(), true);
	                deleteTagDialog(tag);
	                GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.tags_delete);
	        }};
          ImageButton deleteButton   = (ImageButton)  line.findViewById(R.id.button_delete_tag);
          deleteButton.setOnClickListener(deleteListener);

          //----- End listeners -----

   		  final TextView uiLeftSideText = (TextView) line.findViewById(R.id.tag_name);
	      addSeparator(mLinearLayout, layoutInflater, uiLeftSideText, true);
	       
	      // Add view hierarchy into Root (LinearLayout) in the mScrollView
	      mLinearLayout.addView(line);
	    }

	    // Each refresh leaves the view scrolled back to the first tag.
	    mScrollView.fullScroll(ScrollView.FOCUS_UP);		// Scroll to top after last creation.	
	}


   void editTagDialog(final TagsData.Tag tag) {
       GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.tags_edit);
       AlertDialog.Builder bld = new AlertDialog.Builder(mParent);
       bld.setTitle(mParent.getString(R.string.dia_tag_edit_title));
       final EditText input = new EditText(mParent);
       input.setInputType(InputType.TYPE_CLASS_TEXT);
       input.setText(tag.getName());
       bld.setView(input);
       bld.setPositiveButton(mParent.getString(R.string.enter_from_to_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           // An empty entry closes the dialog without renaming, so the tag keeps
                           // its old name.
                           if (!Util.isEmpty(input.getText().toString())) {
                              editTag(tag, input.getText().toString()); 
                           }
                        }
                     });
       bld.setNegativeButton(mParent.getString(R.string.enter_from_to_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                        }
                     });
       bld.show();     

   }


   /**
    * Only asks for confirmation; the tag is removed only when the positive button is pressed.
    */
   void deleteTagDialog(final TagsData.Tag tag) {
       AlertDialog.Builder bld = new AlertDialog.Builder(mParent);
       bld.setTitle(mParent.getString(R.string.dia_delete_tag_title));
       bld.setMessage(mParent.getString(R.string.dia_delete_tag_message) + " " + "\"" + tag.getName() + "\"");
       bld.setPositiveButton(mParent.getString(R.string.enter_from_to_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           deleteTag(tag);   
                        }
                     });
       bld.setNegativeButton(mParent.getString(R.string.enter_from_to_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                        }
                     });
       bld.show();     
   }

   /**
    * The tag is removed from memory and the list redrawn before the database row is deleted.
    * insertTag writes the database first and memory second.
    */
   protected void deleteTag(TagsData.Tag tag) {
       mMapLocationOverlay.mLocData.deleteTag(tag);
       mMapLocationOverlay.invalidate(false);		// don't change recenter mode
       update();
       mMapLocationOverlay.mService.mDbHelper.deleteTag(tag);
   }

   void insertTag(final String name, final TagsData.TagType place, final LocationWithDuration parent, final float range, final long periodStart, final long periodEnd)  {
       // A null name is ignored; insertTagDialog has already filtered out empty names.
       if (name != null) {
           mMapLocationOverlay.mService.mDbHelper.insertTag(name, TagsData.TagType.PLACE, parent, range, periodStart, periodEnd);
           mMapLocationOverlay.mLocData.addTag(name, TagsData.TagType.PLACE, parent, range, periodStart, periodEnd);
           mMapLocationOverlay.invalidate(false);		// don't change recenter mode
           mParent.mInOuts.update();
       }
   }

   void insertTagDialog(final TagsData.TagType type, final LocationWithDuration parentLoc, final float range, final long perStart, final long perEnd ) {
       GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.tags_insert);
       AlertDialog.Builder bld = new AlertDialog.Builder(mParent);
       bld.setTitle(mParent.getString(R.string.dia_tag_add_title));
       final EditText input = new EditText(mParent);
       input.setInputType(InputType.TYPE_CLASS_TEXT);
       bld.setView(input);
       bld.setPositiveButton(mParent.getString(R.string.enter_from_to_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (!Util.isEmpty(input.getText().toString())) { 
                               insertTag(input.getText().toString(), type, parentLoc, range, perStart, perEnd);   
                            }
                        }
                     });
       bld.setNegativeButton(mParent.getString(R.string.enter_from_to_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                        }
                     });
       bld.show();     
   }

   void editTag(TagsData.Tag tag, String newName) {
      // Does nothing when the tag is null, the new name is empty or mService is null. The database
      // is written before the in-memory name changes.
      if (tag != null && !Util.isEmpty(newName) && mMapLocationOverlay.mService != null ) {
         mMapLocationOverlay.mService.mDbHelper.editTag(tag, newName);
         tag.setName(newName);
         update();
      }
   }
   

}
