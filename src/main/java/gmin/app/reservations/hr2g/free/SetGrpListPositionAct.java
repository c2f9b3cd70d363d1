package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.backup.ContactEntry;
import app.backup.DatabaseHelper;
import app.backup.FooterAnimator;
import app.backup.ServantIds;
import app.backup.ThemeUtils;

public class SetGrpListPositionAct extends Activity {

    Activity activity = this;
    private FooterAnimator footerAnimator;
    DatabaseHelper dbHelper = null;

    private long selectedId = -1;

    private int selectedPos = -1;
    private int originalPos=-1;

    long[] servantIds;
	HashMap<Long, ServantEntry> servants = null;	

    private int contentHeight = -1;	

    class ServantEntry{
    	String name;
    	int constId;
    	int position;
    	int available;

    	public ServantEntry(String name, int constId, int position, int available){
    		this.name = name;
    		this.constId = constId;
    		this.position = position;
    		this.available = available;

    	}
	public int getAvailable() {
		return available;
	}

	public int getConstId() {
		return constId;
	}

	public String getName() {
		return name;
	}
    }
    
	private class ServantButton extends Button{
		private long itemId;
		private int index;
		 public ServantButton(Context context, long itemId, int index) { 
			 super(context);
			 this.itemId = itemId; 
			 this.index = index; 
		 }
		public int getIndex(){ 
			return this.index; 
		}
	}

    
    protected class ItemDragListener implements View.OnDragListener{

		@Override
		public boolean onDrag(View v, DragEvent ev) { 
		     // Handle different events 
			switch (ev.getAction()){ 
			case DragEvent.ACTION_DRAG_STARTED: 
				if(ev.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
					// slightly make view unvisible
					v.setAlpha(0.7f); 
					v.invalidate(); 
					targetText = null;
					fromPos = -1;
					return true; 
				}else{
					return false; 
				}
			case DragEvent.ACTION_DRAG_ENTERED: 
				// make view visible 
				v.setAlpha(1f); 
				v.invalidate(); 
				if(v instanceof ServantButton){
					// the first entered button is where the drag started
					if(fromPos == -1){
						draggedText = ((Button)v).getText();
						fromPos = ((ServantButton)v).getIndex();
					}
					targetText = ((Button)v).getText();
					toPos = ((ServantButton)v).getIndex();
				}
				return true; 
			case DragEvent.ACTION_DRAG_LOCATION: 
				return true; 
			case DragEvent.ACTION_DRAG_EXITED: 
				// slightly make view unvisible
				v.setAlpha(0.7f); 
				v.invalidate(); 
				return true; 
			case DragEvent.ACTION_DROP: 
				// Get item dropped 
				ClipData.Item item = ev.getClipData().getItemAt(0); 
				// make view visible 
				v.setAlpha(1f); 
				v.invalidate(); 
				// The move is posted rather than run here because rebuildList removes and
				// recreates every button, including the view still handling this drop event.
				new Handler().post(new Runnable() { 
					@Override 
					public void run() { 
						moveItem(fromPos, toPos);
					} 
				});

				return true; 
			case DragEvent.ACTION_DRAG_ENDED: 
				// make view visible 
				v.setAlpha(1f); 
				v.invalidate(); 
				boolean result = ev.getResult(); 
				return true; 
	    default: 
	    break; 
	    } 
	    // Unknown action type
	    return false;
		}
    }
    
	CharSequence draggedText;
	CharSequence targetText;
	/**
	 * fromPos and toPos are shared by all listeners and are filled from ACTION_DRAG_ENTERED
	 * events; a drop on a view that was never entered keeps the last toPos.
	 */
	int fromPos;
	int toPos;
	private void  rebuildList(){
		
		((LinearLayout)activity.findViewById(R.id.items_list_ll)).removeAllViews();

		
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = lp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV);
		lp.bottomMargin = 0;
		
		WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float screenWidth = size.x;

		LinearLayout.LayoutParams imageButtonslp = new LinearLayout.LayoutParams((int)(screenWidth * 0.15f), 
				LinearLayout.LayoutParams.WRAP_CONTENT  );
		imageButtonslp.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams imageButtonsrp = new LinearLayout.LayoutParams((int)(screenWidth * 0.15f), 
				LinearLayout.LayoutParams.WRAP_CONTENT  );
		imageButtonsrp.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams((int)(screenWidth * 0.5f), 
				LinearLayout.LayoutParams.WRAP_CONTENT  );
		btnlp.gravity = Gravity.CENTER;
		int constId; ServantButton btn;
		String name;
		// servantIds and servants are filled in onCreate before onStart calls this; each id must
		// have an entry in servants or the get calls fail.
		long[] sids = getServantIds(); 
		for(int i=0; i<sids.length; i++){
			long id = sids[i];
			constId = servants.get(id).getConstId();
			name = servants.get(id).getName();

			if(constId != activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID)
					&& constId != activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID))
				activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID);
		
			btn = new ServantButton(activity, id, i); 
			
			ThemeUtils.setTextViewStyle(activity, btn, R.style.dataForm_labelStyle);

		    btn.setSingleLine();
		    btn.setEllipsize(TextUtils.TruncateAt.END);
			btn.setText(name);
			btn.setPadding( 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
					
					);
			
			if(servants.get(id).getAvailable() == 0){
				btn.setBackgroundResource(R.drawable.service_inactive_selector);
				btn.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textGrayColor));
			}
			else{
				btn.setTextColor(Color.WHITE);	
				btn.setBackgroundResource(ServantIds.getServantIcon(activity, constId));
			}
			btn.setAlpha(1);
			
			// The "TDR_" tag becomes both the clip label and the single plain-text item;
			// ItemDragListener only checks the MIME type, not this content.
			btn.setTag("TDR_" + id);
		
			btn.setOnLongClickListener(new View.OnLongClickListener(){ 
				@Override 
				public boolean onLongClick(View view) { 
					// Create a new ClipData. 
					// This is done in two steps to provide clarity. 
					// The convenience method ClipData.newPlainText() can create a plain text ClipData in one step. 
					// Create a new ClipData.Item from the view's tag 
					ClipData.Item item = new ClipData.Item((CharSequence)view.getTag()); 
					// Create a new ClipData using the tag as a label, the plain text MIME type, and 
					// the already-created item. This will create a new ClipDescription object within the 
					// ClipData, and set its MIME type entry to "text/plain" 
					String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN }; 
					ClipData data = new ClipData((CharSequence)view.getTag(), mimeTypes, item); 
					// Instantiates the drag shadow builder for the dragged view. 
					View.DragShadowBuilder myShadow = new ItemShadowBuilder(view); 
					// Starts the drag 
					view.startDrag(data, // the drag data 
							myShadow, // the drag shadow builder 
							null, // no need to use local data 
							0 // flags (not currently used, set to 0) 
							); 
					// Returning false leaves the long click unconsumed even though the drag has
					// started.
					return false; 
				} 
			});


			btn.setOnDragListener(new ItemDragListener());

			LinearLayout ll = new LinearLayout(activity); 
			ImageView buff1 = new ImageView(activity);
			buff1.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)	
			);
			
			ImageView buff2 = new ImageView(activity);
			buff2.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)	
			);


			ll.addView(btn, btnlp);

			((LinearLayout)activity.findViewById(R.id.items_list_ll)).addView(ll, lp);
			btn.measure(0,0);
			// Only the height of the last built button is kept, so contentHeight assumes every row
			// has the same height.
			contentHeight = btn.getMeasuredHeight() + 2 * lp.topMargin ; 
			
		}
		
	}
	
	/**
	 * Removes the entry at from, then inserts it at to. Example with ids [A,B,C,D], from=1, to=3:
	 * the left shift gives [A,C,D,D], the right shift from the end down to index 3 copies index 2
	 * into 3 giving [A,C,D,D], and then index 3 gets B, giving [A,C,D,B].
	 */
	private void moveItem(int from, int to){

		// The id is read before the length check, so from must be a valid index even for a
		// one-element list.
		long id = servantIds[from];
		if(servantIds.length < 2)
			return;	

    	// This closes the gap left by the removed entry; when from is the last index nothing moves
    	// and the last slot is simply overwritten later.
    	if(from < servantIds.length-1){
    		for(int i = from; i < servantIds.length-1; i++)
    			servantIds[i] = servantIds[i+1];

    	}
    	// This opens a gap at to by shifting the tail right; the old last entry is either a copy
    	// made by the first loop or the entry being moved, so nothing is lost.
    	for(int i = servantIds.length-1; i >= to; i--){
    		if(i-1 >= 0)
    			servantIds[i] = servantIds[i-1];
    	}

    	// With fewer than two ids the method returns before this point, so the array is left
    	// unchanged.
    	servantIds[to] = id; 
			
		rebuildList();

	}
	
	/**
	 * shadow is static, so every builder replaces the drawable shared by all instances; only one
	 * drag runs at a time, so the shared drawable stays consistent.
	 */
	private static class ItemShadowBuilder extends View.DragShadowBuilder { 
		// The drag shadow image, defined as a drawable thing 
		private static Drawable shadow; 
		// Defines the constructor for ItemShadowBuilder 
		public ItemShadowBuilder(View v) { 
			// Stores the View parameter passed to ItemShadowBuilder. 
			super(v); 
			// Creates a draggable image that will fill the Canvas provided by the system. 
			shadow = new ColorDrawable(Color.LTGRAY); 
		} 
		// Defines a callback that sends the drag shadow dimensions and touch point back to the 
		// system. 
		@Override 
		public void onProvideShadowMetrics (Point size, Point touch){ 
			// Defines local variables 
			int width, height; 
			// Sets the width of the shadow to half the width of the original View 
			width = getView().getWidth() / 2; 
			// Sets the height of the shadow to half the height of the original View 
			height = getView().getHeight() / 2;
			// Sets the size parameter's width and height values. These get back to the system 
			// through the size parameter. 
			shadow.setBounds(0, 0, width,height); 
			// Half of the view size in each direction, e.g. a 400x120 button gives a 200x60 shadow
			// with the touch point at 100,30.
			size.set(width, height); 
			// Sets the touch point's position to be in the middle of the drag shadow 
			touch.set(width / 2, height / 2);
		}

		// Defines a callback that draws the drag shadow in a Canvas that the system constructs 
		@Override 
		public void onDrawShadow(Canvas canvas) { 
			// Draws the ColorDrawable in the Canvas passed in from the system. 
			shadow.draw(canvas);
		}
	}

	private long[] getServantIds(){
		return servantIds;
	}
	
    /**
     * Each entry is placed at the index ServantIds.permutation gives for its constId; this covers
     * every slot only if those indices are distinct and below servantIds.length.
     */
    private void resetOrder(){

		Iterator<Long> it = servants.keySet().iterator();

		while(it.hasNext()){
			long id = (long) it.next();
			int i = ServantIds.permutation[servants .get(id).constId];
    		servantIds[i] = id;
    		// This records where the selected servant sits in the reset order.
    		if(id == selectedId){
    			selectedPos = i;
    			originalPos = i;
    		}
    	}

		rebuildList();
    }

	
    /**
     * Positions are written as the current array indices, 0 to length-1, one update per servant,
     * and then the activity ends with RESULT_OK.
     */
    private void saveOrder(){
        ContentValues cv = new ContentValues();

    	for(int i = 0; i < servantIds.length; i++){
    		long id = servantIds[i];
    		// The same ContentValues is reused, so it is cleared to avoid carrying values into the
    		// next update.
    		cv.clear();
    		cv.put(activity.getString(R.string.tc_grp_list_position), i);
    		ServantIds.updateServant(id, cv, activity, dbHelper);
    	}
    	activity.setResult(RESULT_OK);

    	activity.finish();
    	
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // The button widths are fractions of the screen width, so the list is rebuilt when the
	    // screen size changes.
	    rebuildList();
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		ThemeUtils.applyUiTheme(activity);
		
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        setContentView(R.layout.set_grp_item_position_act);

        if(getIntent() != null && getIntent().hasExtra("id"))
    		selectedId = getIntent().getLongExtra("id", -1);
        
        // Without an "id" extra the default servant is used; a missing or empty result ends the
        // activity before any list is built.
        if(selectedId == -1){
        	// dbHelper is still null here, because it is only created below.
        	ContentValues cv = ServantIds.getDefaultServant(activity, dbHelper);
        	if(cv==null){
        		this.finish();
        		return;
        	}
        	if(cv.size()==0){
        		this.finish();
        		return;
        	}
        	selectedId = cv.getAsLong("_id");
        }
    	
        dbHelper = new DatabaseHelper(activity);
        
    	ArrayList<ContactEntry> servantRows = ServantIds.getServantSummaries(activity, dbHelper);
    	if(servantRows == null){
    		this.finish();
    		return;
    	}
    	// An empty list ends the activity here so the later rebuild never runs on zero entries.
    	if(servantRows.size()==0){
    		this.finish();
    		return;
    	}
    	
    	servants = new HashMap<Long, ServantEntry>();
    	servantIds = new long[servantRows.size()];
    	int constId;
    	int availability;
    	int position;
    	String name;
    	for(int i=0; i<servantRows.size(); i++){
    		servantIds[i] = servantRows.get(i).getId();
    		constId = servantRows.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
    		availability = servantRows.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_available));
    		position = servantRows.get(i).getValues().getAsInteger(activity.getString(R.string.tc_grp_list_position));
    		// Surname and name are joined with no separator between them.
    		name = servantRows.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_surname))+
					servantRows.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_name));
    		
    		servants.put(servantRows.get(i).getId(), new ServantEntry(name, constId, position, availability));
    	}


		activity.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener(){
			@Override
		    public void onClick(final View v){
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});

		activity.findViewById(R.id.reset_btn).setOnClickListener(new View.OnClickListener(){
			@Override
		    public void onClick(final View v){
				resetOrder();
			}
		});

		activity.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener(){
			@Override
		    public void onClick(final View v){
				saveOrder();
			}
		});
		

        footerAnimator = new FooterAnimator();
        footerAnimator.setupFooterMenu(activity);
	}

	@Override
    protected void onDestroy() {
        // dbHelper stays null when onCreate finishes early.
        if(dbHelper!=null)
        	dbHelper.close();
          
        super.onDestroy();
    }

	@Override
	protected void onPause() {
	    super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

	
	@Override
	protected void onStart() {
		super.onStart();
		// The list is rebuilt on every start, from the in-memory order, so unsaved moves are kept
		// after the activity returns to the foreground.
		rebuildList();
	}
	

}
