package com.fennetro.wmt.ui;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Extension of java.util.List for detachable active dialog management.
 * This kind of list can be used to keep track of currently shown dialogs
 * in Activities. Using the methods offered by this class is for all or
 * some dialogs necessary for dialogs to survive phone orientation changes.
 * This class can handle all types of dialogs (standard Android as well as
 * detachable) and knows how to deal with both of them, i.e. provides a 
 * plain and simple interface between all types of dialogs. 
 */
public class ActiveDialogs extends ArrayList<ActiveDialogs.Entry> {
    /**
     * Serializable via ArrayList, but the stored dialogs are not, so entries are only useful in
     * memory.
     */
    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = "ActDlg";
    
    /**
     * Shows a dialog and keeps track of it. 
     * @param dialog The dialog to show (and to keep track of), can be an
     *   android.app.Dialog or a DetachableDialog.
     */
    public void show(Object dialog) {
        // Dialogs shown this way are kept and shown again on reattach.
        show(dialog, true);
    }
    
    /**
     * Shows a dialog and keeps track of it. 
     * @param dialog The dialog to show (and to keep track of), can be an
     *   android.app.Dialog or a DetachableDialog.
     * @param showOnReattach True if the dialog is later shown again on reattach,
     *   false if the dialog is dismissed on reattach.
     */
    public void show(Object dialog, boolean showOnReattach) {    	
    	// add() prunes entries whose dialogs no longer show and only then appends the new entry.
    	// So the dialog is tracked even though it is not showing yet.
    	add(dialog, showOnReattach);
    	
    	// Show the dialog.
        Wrapper wrapper = Wrapper.valueOf(dialog);
        wrapper.show();    	
    }
    
    /**
     * Shows all dialogs to be reattached. 
     * Shows all dialogs that were added with showOnReattach set to true.
     */
    public void showAll() {
        // Entries not marked for reattach stay in the list but are not shown. After detachAll() no
        // such entries remain.
        for (Entry entry : this) {     	
            if (entry.mShowOnReattach) {
                Wrapper wrapper = Wrapper.valueOf(entry.mObject);
                wrapper.show();
            }
        }
    }
    
    /**
     * You'd usually use another method in order to ensure correct show/reattach
     * behaviour, but if you still want to use this method, the object will be 
     * shown on reattach per default.
     */
	public boolean add(Dialog object) {
		return add(object, true);
	}

    /**
     * You'd usually use another method in order to ensure correct show/reattach
     * behaviour, but if you still want to use this method, the object will be 
     * shown on reattach per default.
     */
	public boolean add(DetachableDialog object) {
		return add(object, true);
	}

    /**
     * Adds a dialog without showing it of may mean that it is detectable by this active 
     * management mechanism.
     * @param object The dialog, can be an android.app.Dialog or a DetachableDialog.
     * @param showOnReattach True if the dialog is later shown again on reattach,
     *   false if the dialog is dismissed on reattach.
     * @return Result of java.util.List.add() call.
     */
    public boolean add(Object object, boolean showOnReattach) {	    
        // Drops any earlier entry for the same dialog, so each dialog appears at most once and the
        // new showOnReattach flag replaces the old one.
        remove(object);
        update();
    	return super.add(new Entry(object, showOnReattach));
    }
    
    /**
     * Dismisses a dialog and removes it from the list of active dialogs.
     * @param dialog The dialog to dismiss and to remove from the internal list
     *   of active dialogs.
     */
    public void dismiss(Object dialog) {
        // The dialog must be a DetachableDialog or an android.app.Dialog. Any other object gets no
        // wrapper.
        Wrapper wrapper = Wrapper.valueOf(dialog);
        wrapper.dismiss();
		// Also prunes every other entry whose dialog is no longer showing.
		remove(dialog);
    }
    
    /**
     * Dismisses all dialogs and empties the list of active dialogs.
     */
    public void dismissAll() {
        // Dismisses every entry, whatever its showOnReattach flag.
        for (Wrapper wrapper : getWrappers()) {
            wrapper.dismiss();
        }
		clear();
    }
    
    /**
     * Does the list of active dialogs contain a dialog?
     * Note that it might be necessary to query this object in order to see 
     * if a dialog is active. Active in this context means "shown".
     * This list of active dialogs will only be updated when adding/removing 
     * dialogs through various methods from this class, such as show() or 
     * dismiss().
     * @return True if the dialog is still present in the internal list of 
     *   active dialogs, false otherwise.
     */
    @Override
    public boolean contains(Object o) {
        // Matches either an Entry itself or a dialog equal to the one an entry holds. This does
        // not prune, so a dialog closed outside this class still counts until the next add, remove
        // or detachAll.
        return super.contains(o) || getObjects().contains(o) || getWrappers().contains(o);
    }
    
    /**
     * Remove a dialog from the internal list of active dialogs.
     * @param o The dialog to remove, can be an android.app.Dialog or a 
     *   DetachableDialog.
     */
    @Override
    public boolean remove(Object o) {
        boolean res = false;
        // Removes only the first matching entry. add() keeps at most one entry per dialog.
        if (getObjects().remove(o)) {
            res = true;
        }
        // Runs even when nothing matched, so any remove() call also drops dialogs that stopped
        // showing.
        update();
        return res;
    }
    
    /**
     * Detached all dialogs.
     */
    public void detachAll() {
        // Prune first, so dialogs already closed are neither detached nor kept for reattach.
        update();
        Iterator<ActiveDialogs.Entry> iterator = iterator();
        while (iterator.hasNext()) {
            ActiveDialogs.Entry entry = iterator.next();
            Wrapper wrapper = Wrapper.valueOf(entry.mObject);
            // Every dialog is detached. Only those not marked for reattach are also dismissed and
            // removed, through the iterator so the loop stays valid.
            wrapper.detach();
            if (!entry.mShowOnReattach) {
                wrapper.dismiss();
                iterator.remove();
            }
        }
    }
    
    /**
     * Attaches all dialogs to a context.
     * @param c The context to attach all dialogs to.
     */    
    public void attachAll(Context c) {
        // Attaching does not show anything; call showAll() afterwards. Plain android.app.Dialog
        // entries ignore the context.
        for (Wrapper wrapper : getWrappers()) {
            wrapper.attach(c);
        }
    }
    
    /**
     * Updates the current list of active dialogs based on the assumption that all 
     * dialogs that are not showing any more are no longer existing. This method is 
     * however only triggered in some occasions, which the users herefore should be 
     * aware of.
     * Currently, this method is called when adding or removing dialogs and in detachAll().
     */
    private void update() {
        // Removing through this iterator removes the underlying Entry from this list.
        Iterator<Wrapper> iterator = getWrappers().iterator();
        while (iterator.hasNext()) {
            Wrapper wrapper = iterator.next();
            if (!wrapper.isShowing()) {
                iterator.remove();
            }
        }
    }    
    
    /**
     * A new live view over this list on every call; changes made through it go straight to the
     * entries.
     */
    public ObjectList getObjects() {
        return new ObjectList();
    }
    
    public WrapperList getWrappers() {
        return new WrapperList();
    }
    
    /**
     * View that presents each entry as its dialog object.
     */
    public class ObjectList extends SubArrayList<Object> {
        @Override
        public Object fromEntry(Entry entry) {
            return entry.mObject;
        }
    }
    
    /**
     * View that presents each entry as a freshly created Wrapper.
     */
    public class WrapperList extends SubArrayList<Wrapper> {
        @Override
        public Wrapper fromEntry(Entry entry) {
            return Wrapper.valueOf(entry.mObject); 
        }
    }    
    
    
    /**
     * Live, read-mostly projection of the parent list, mapping each Entry to T with fromEntry().
     * It offers only size, get, remove, contains and iteration.
     */
    private abstract class SubArrayList<T> implements Iterable<T> {
    
        public int size() {
            return getParent().size();
        }        
        
        public T get(int index) {
            return fromEntry(getParent().get(index));
        }
        
        public T remove(int index) {
            return fromEntry(getParent().remove(index));
        }
        
        /**
         * Removes only the first entry whose projection equals the object.
         */
        public boolean remove(T object) {
            boolean removed = false;
            Iterator<Entry> iterator = getNextEntryIterator(object);
            if (iterator != null) {
                iterator.remove();
                removed = true;
            }
            return removed;
        }
    
        public boolean contains(Object object) {
            Iterator<Entry> iterator = getNextEntryIterator(object);
            return iterator != null;
        }        
        
        public Iterator<T> iterator() {
            Iterator<T> iterator = new Iterator<T>() {

                private Iterator<Entry> mParent = getParent().iterator();
                
                public boolean hasNext() {
                    return mParent.hasNext();
                }

                public T next() {
                    return fromEntry(mParent.next());
                }

                public void remove() {
                    mParent.remove();
                }
            };
            return iterator;
        }
    
        public abstract T fromEntry(Entry entry);
        
        protected ActiveDialogs getParent() {
            return ActiveDialogs.this;
        }
        
        /**
         * Returns the parent iterator left just past the first matching entry, so remove() on it
         * deletes exactly that entry. Returns null when nothing matches.
         */
        private Iterator<Entry> getNextEntryIterator(Object object) {
            boolean found = false;
            Iterator<Entry> iterator = getParent().iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                if (fromEntry(entry).equals(object)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                iterator = null;
            }
            return iterator;
        }
    }
    
    /**
     * Pairs a tracked dialog with whether it is shown again after reattach.
     */
    protected static class Entry {
        Object mObject;
        boolean mShowOnReattach;

        public Entry(Object object, boolean showOnReattach) {
            mObject = object;
            mShowOnReattach = showOnReattach;
        }        

        public Object getObject() {
            return mObject;
        }
    }    
    
    private abstract static class Wrapper {

		/**
		 * Type is chosen by trying casts, DetachableDialog first. A null object passes that first
		 * cast. Any other type yields null. Each call builds a new wrapper, and wrappers compare
		 * by identity, so two wrappers for the same dialog are never equal.
		 */
		static Wrapper valueOf(Object object) {
        	Wrapper wrapper;
        	try {
        		final DetachableDialog dialog = (DetachableDialog)object;
        		wrapper = new Wrapper() {
        			@Override
                    public boolean isShowing() {
        				return dialog.isShowing();
        			}
        			@Override
                    public void show() {
        				dialog.show();
        			}
        			@Override
                    public void dismiss() {
        				dialog.dismiss();
        			}
        	        @Override
                    public void attach(Context c) {
        	        	dialog.attach(c);
        	        }    					        	
        	        @Override
                    public void detach() {
        	        	dialog.detach();
        	        }    					
        		};
        	} catch (ClassCastException e) {
        		try {
	        		final Dialog dialog = (Dialog)object;
	        		wrapper = new Wrapper() {
	        			@Override
                        public boolean isShowing() {
	        				return dialog.isShowing();
	        			}
	        			@Override
                        public void show() {
	        				dialog.show();
	        			}
	        			@Override
                        public void dismiss() {
	        				dialog.dismiss();
	        			}
	        	        // A plain Dialog cannot move to another context, so attach and detach do
	        	        // nothing.
	        	        @Override
                        public void attach(Context c) {
	        	        }    					        	
	        	        @Override
                        public void detach() {
	        	        }
	        		};
        		} catch (ClassCastException e1) {
        			wrapper = null;
        		}
        	}
        	return wrapper;
        }	
	
        public abstract boolean isShowing();

        public abstract void show();
    
        public abstract void dismiss();
        
	    public abstract void attach(Context c);    

    	public abstract void detach();
    }

    /**
     * Interface definition for a callback to be invoked when a parent 
     * activity requires access to an ActiveDialogs object.
     */
    public static interface Provider {    
        /**
         * Callback method to get the ActiveDialogs object from a parent.
         * @return The ActiveDialogs object of this activity.
         */
        public ActiveDialogs getActiveDialogs();
    }    
}
