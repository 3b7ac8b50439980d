/*
 * Shows the bookmark tree as a scrolling vertical list, loaded from a BookmarkProvider on a
 * background thread and rendered on the UI thread through a Handler. Tapping a folder row expands
 * or collapses its children inline, and tapping a plain bookmark reports onOpen. A long press
 * starts an action mode in which taps toggle selection. The selection set and viewMap, which maps
 * each displayed bookmark to its row, are shared by the rows, the listeners and the delete, edit
 * and reorder actions. Each of those actions ends with a refresh that rebuilds the list. Nothing
 * is loaded until setProvider is called.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.atlas.AppSettings;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.bookmark.Bookmark;
import nextapp.atlas.bookmark.BookmarkProvider;
import nextapp.atlas.bookmark.EmptyBookmarkProvider;
import nextapp.atlas.ui.widget.ExpandingView;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.MessageDialog;

public class BookmarkView
		extends ScrollView {

    /**
     * Non-null while selection mode is active; the click listener checks it to decide between
     * opening a row and selecting it.
     */
    private BookmarkActionModeCallback bookmarkActionModeCallback;
    private final Settings settings;
	private final Context context;
	/**
	 * Created on the constructing thread and used to post results from worker threads back to it.
	 */
	private final Handler uiHandler;
	private OnActionListener onActionListener;

	/**
	 * Placeholder until setProvider is called; while it is in place, a finished load does not
	 * report onLoaded.
	 */
	private BookmarkProvider provider = new EmptyBookmarkProvider();

	private final LinearLayout contentLayout;

	/**
	 * Holds either one folder alone or any number of non-folders, as setSelected enforces.
	 */
	private final Set<Bookmark> selectedBookmarks = new HashSet<Bookmark>();

	/**
	 * Row for each bookmark currently displayed, including children of open folders. Selection
	 * changes repaint only rows found here.
	 */
	private final Map<Bookmark, BookmarkItemView> viewMap = new HashMap<Bookmark, BookmarkItemView>();
	private final Resources res;

	public BookmarkView(Context context) {
		this(context, null);
	}

	public BookmarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.settings = new Settings(context);
		this.context = context;
		uiHandler = new Handler();
		res = getResources();

		int defaultMargin = LayoutUtil.dpToPx(context, 16);
		setBackgroundColor(0xFFFFFFFF);
		contentLayout = new LinearLayout(context);
		contentLayout.setPadding(0, defaultMargin, 0, 0);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout);
    }

	public void setHeaderVisible(boolean visible) {
	}

	/**
	 * Removes entries through the iterator and repaints each row still on screen so its highlight
	 * goes away. doDelete uses clear() instead and relies on the refresh to rebuild the rows.
	 */
	private void clearSelected() {
		for (Iterator<Bookmark> iterator = selectedBookmarks.iterator(); iterator.hasNext();) {
			Bookmark bookmark = iterator.next();
			BookmarkItemView item = viewMap.get(bookmark);
			iterator.remove();
			if (item != null) {
				item.updateSelectionState();
			}
		}
	}

    /**
     * Ends the action mode and drops the callback, so taps open bookmarks again; it does nothing
     * when no mode is running.
     */
    private void closeActionMode() {
        if (bookmarkActionModeCallback != null) {
            bookmarkActionModeCallback.complete();
            bookmarkActionModeCallback = null;
        }
    }

	/**
	 * Deletes and persists on a new thread, then posts refresh back to the UI thread. The
	 * selection is cleared without repainting because refresh rebuilds every row.
	 */
	private void doDelete(final Collection<Bookmark> deleteList) {
        closeActionMode();
		selectedBookmarks.clear();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				for (Bookmark deleteBookmark : deleteList) {
					BookmarkView.this.provider.deleteBookmark(deleteBookmark);
				}
				BookmarkView.this.provider.persist();
				BookmarkView.this.uiHandler.post(new Runnable() {
					@Override
					public void run() {
                        BookmarkView.this.refresh();
					}
				});
			}
		};
		new Thread(r).start();
	}

	private void doDeleteConfirm() {
		// Snapshot taken before the dialog shows, so the bookmarks deleted are the ones confirmed
		// even if the selection changes while the dialog is open.
		final Collection<Bookmark> deleteBookmarks = Collections.unmodifiableSet(new HashSet<Bookmark>(selectedBookmarks));
		int title, message;

		// Wording choice: a lone folder gets the folder text, two or more items get the plural
		// text, and a single plain bookmark gets the default.
		if (selectedBookmarks.size() == 1 && selectedBookmarks.iterator().next().isFolder()) {
			title = R.string.bookmark_delete_dialog_title_folder;
			message = R.string.bookmark_delete_dialog_message_folder;
		} else if (selectedBookmarks.size() > 1) {
			title = R.string.bookmark_delete_dialog_title_multiple;
			message = R.string.bookmark_delete_dialog_message_multiple;
		} else {
			title = R.string.bookmark_delete_dialog_title;
			message = R.string.bookmark_delete_dialog_message;
		}
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.bookmark_delete_dialog_action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDelete(deleteBookmarks);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
		dialog.show();
	}

	/**
	 * Editing needs exactly one selected item: with none selected nothing happens, and with
	 * several an error is shown. Dismissing the dialog, saved or not, ends selection mode and
	 * reloads the list.
	 */
	private void doEdit() {
		if (selectedBookmarks.size() == 0) {
			return;
		}

		if (selectedBookmarks.size() > 1) {
			MessageDialog.showError(context, R.string.bookmark_edit_error_multiple_selected);
			return;
		}

		Bookmark editBookmark = selectedBookmarks.iterator().next();
		BookmarkEditDialog dialog = new BookmarkEditDialog(context);
		dialog.setEditBookmark(editBookmark);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
                closeActionMode();
				refresh();
			}
		});
		dialog.show();
	}

	/**
	 * Uses the same one-item rule as doEdit and reuses its error message. The dialog works on the
	 * selected bookmark's siblings through the current provider.
	 */
	private void doReorder() {
		if (selectedBookmarks.size() == 0) {
			return;
		}

		if (selectedBookmarks.size() > 1) {
			MessageDialog.showError(context, R.string.bookmark_edit_error_multiple_selected);
			return;
		}

		Bookmark targetBookmark = selectedBookmarks.iterator().next();
		BookmarkReorderDialog dialog = new BookmarkReorderDialog(context);
		dialog.setTargetBookmark(provider, targetBookmark);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
                closeActionMode();
				refresh();
			}
		});
		dialog.show();
	}

	/**
	 * Loads the top level (parent null) on a new thread and renders it on the UI thread. onLoaded
	 * fires after rendering, and only when the provider is not the placeholder.
	 */
	private void fetchBookmarks(final LinearLayout container) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				final List<Bookmark> bookmarks = BookmarkView.this.provider.getBookmarks(null);
				BookmarkView.this.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						renderBookmarks(container, bookmarks);
						if (!(provider instanceof EmptyBookmarkProvider)) {
							if (BookmarkView.this.onActionListener != null) {
								BookmarkView.this.onActionListener.onLoaded();
							}
						}
					}
				});
			}
		};
		new Thread(r).start();
	}

	/**
	 * Empties the list at once and fills it asynchronously, so the view stays blank until the load
	 * finishes.
	 */
	private void refresh() {
		contentLayout.removeAllViews();
		fetchBookmarks(contentLayout);
	}

	/**
	 * Rebuilds the level-0 rows and resets viewMap, so it must run on the UI thread. Folders start
	 * expanded only when the top level has fewer than 8 entries: with 7 items every top-level
	 * folder opens, and with 8 none do.
	 */
	private void renderBookmarks(LinearLayout container, List<Bookmark> bookmarks) {
		container.removeAllViews();
		viewMap.clear();
		boolean defaultExpand;
		if (bookmarks.size() < 8) {
			defaultExpand = true;
		} else {
			defaultExpand = false;
		}
		// When the Plus module is unavailable and the setting allows it, an extra row for
		// atlas:plus is put first. editable false keeps it out of selection, and it is not added
		// to viewMap.
		if (!AppSettings.getModuleStatePlus(context).available && settings.isPlusBookmarkVisible()) {
			Bookmark bookmark = new Bookmark(false, "atlas:plus", res.getString(R.string.upgrade_bookmark_title));
			BookmarkItemView item = new BookmarkItemView(bookmark, 0, 0);
			item.editable = false;
			container.addView(item);
		}

		for (Bookmark bookmark : bookmarks) {
			int bookmarkCount = 0;

			if (bookmark.isFolder()) {
				// One provider call per folder, made on the UI thread because this method runs
				// there.
				bookmarkCount = provider.getBookmarkCount(bookmark);
			}

			BookmarkItemView item = new BookmarkItemView(bookmark, 0, bookmarkCount);
			if (bookmark.isFolder() && defaultExpand) {
				// Expands without scrolling; opening also creates the child rows, which queries
				// the provider again.
				item.open(false);
			}
			container.addView(item);
			viewMap.put(bookmark, item);
		}
	}

	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	/**
	 * Rejects null with IllegalStateException, then reloads the list from the new provider.
	 */
	public void setProvider(BookmarkProvider provider) {
		if (provider == null) {
			throw new IllegalStateException();
		}

		this.provider = provider;
		refresh();
	}

	/**
	 * Keeps folders and plain bookmarks apart. Selecting or deselecting a folder first clears
	 * everything, and a plain bookmark clears the selection if it holds a folder. For example,
	 * with A and B selected, toggling folder F leaves only F. Afterwards only a row whose
	 * membership changed is repainted.
	 */
	private void setSelected(Bookmark bookmark, boolean state) {
		if (!bookmark.isFolder()) {
			for (Bookmark selected : selectedBookmarks) {
				if (selected.isFolder()) {
					clearSelected();
					break;
				}
			}
		} else {
			clearSelected();
		}

		boolean updated;

		if (state) {
			updated = selectedBookmarks.add(bookmark);
		} else {
			updated = selectedBookmarks.remove(bookmark);
		}

		if (updated) {
			BookmarkItemView item = viewMap.get(bookmark);
			if (item != null) {
				item.updateSelectionState();
			}
		}
	}

	/**
	 * A long press on an editable row starts the action mode if needed, then toggles that row. If
	 * the view is detached or no mode starts, the callback is dropped and nothing is selected.
	 * Returning true consumes the press.
	 */
	private final View.OnLongClickListener bookmarkLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			BookmarkItemView itemView = (BookmarkItemView) v;
			if (itemView.editable) {
                if (bookmarkActionModeCallback == null) {
                    bookmarkActionModeCallback = new BookmarkActionModeCallback(getContext());
                    bookmarkActionModeCallback.setOnActionListener(new BookmarkActionModeCallback.OnActionListener() {
                        @Override
                        public void onDelete() {
                            doDeleteConfirm();
                        }

                        @Override
                        public void onEdit() {
                            doEdit();
                        }

                        @Override
                        public void onDone() {
                            // Runs when the mode ends: it clears the selection and restores normal
                            // tap behaviour.
                            clearSelected();
                            bookmarkActionModeCallback = null;
                        }

                        @Override
                        public void onReorder() {
                            doReorder();
                        }
                    });
                    if (getParent() == null || startActionMode(bookmarkActionModeCallback) == null) {
                        bookmarkActionModeCallback = null;
                        return true;
                    }
                }
				toggleSelection(itemView);
			}
			return true;
		}
	};

	/**
	 * Outside selection mode, folders toggle open and plain bookmarks go to onOpen. In selection
	 * mode, only editable rows react, by toggling selection.
	 */
	private final View.OnClickListener bookmarkClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			BookmarkItemView itemView = (BookmarkItemView) view;
            if (bookmarkActionModeCallback == null) {
			    if (itemView.bookmark.isFolder()) {
				    if (itemView.open) {
					    itemView.close();
				    } else {
					    itemView.open(true);
				    }
			    } else {
                    if (onActionListener != null) {
                        onActionListener.onOpen(itemView.bookmark);
                    }
                }
            } else {
                if (itemView.editable) {
                    toggleSelection(itemView);
                }
            }

		}
	};

	/**
	 * Needs bookmarkActionModeCallback to be non-null; both callers check for it or create it
	 * first. The new selection size is reported to the action mode.
	 */
	private void toggleSelection(BookmarkItemView itemView) {
		setSelected(itemView.bookmark, !selectedBookmarks.contains(itemView.bookmark));
        bookmarkActionModeCallback.setSelectionCount(selectedBookmarks.size());
    }

	/**
	 * One row of the tree: a BookmarkItemLayout as the base view and, while open, a vertical
	 * container of child rows one level deeper as the expanded view.
	 */
	private class BookmarkItemView extends ExpandingView {
		private final Bookmark bookmark;
		private BookmarkItemLayout layout;
		private LinearLayout childItemContainer;
		private boolean open = false;
        private boolean editable = true;
		/**
		 * Nesting depth, 0 for top-level rows. It is passed to setDepth and picks the unselected
		 * background colour.
		 */
		private final int level;

		private BookmarkItemView(Bookmark bookmark, int level, int childCount) {
			super(BookmarkView.this.context);
			this.bookmark = bookmark;
			this.level = level;
            setDepth(level);

			layout = new BookmarkItemLayout(BookmarkView.this.context);
			layout.setBookmark(bookmark, childCount);
			setBaseView(layout);
			setOnClickListener(bookmarkClickListener);
			setOnLongClickListener(bookmarkLongClickListener);
			updateSelectionState();
		}

		/**
		 * Does nothing if already closed; otherwise it unregisters the direct child rows from
		 * viewMap before discarding their container.
		 */
		private void close() {
			if (!open) {
				return;
			}
			this.open = false;
			if (childItemContainer != null) {
				int length = childItemContainer.getChildCount();
				for (int i = 0; i < length; i++) {
					View v = childItemContainer.getChildAt(i);
					if (v instanceof BookmarkItemView) {
						viewMap.remove(((BookmarkItemView) v).bookmark);
					}
				}
			}
			childItemContainer = null;
			setExpandedView(null);
			setExpanded(false);
			layout.setOpen(false);
		}

		/**
		 * Rebuilds the child rows from the provider on every open, on the calling thread; a null
		 * child list gives an empty container.
		 */
		private void open(boolean scrollIntoView) {
			if (open) {
				return;
			}
			open = true;

			childItemContainer = new LinearLayout(BookmarkView.this.context);
			childItemContainer.setOrientation(LinearLayout.VERTICAL);
			List<Bookmark> children = provider.getBookmarks(bookmark);
			if (children != null) {
				int childCount;
				for (Bookmark child : children) {
					childCount = child.isFolder() ? provider.getBookmarkCount(child) : 0;
					BookmarkItemView item = new BookmarkItemView(child, this.level + 1, childCount);
					viewMap.put(child, item);
					childItemContainer.addView(item);
				}
			}

			setExpandedView(childItemContainer);
			setExpanded(true);

			// Scroll the whole thing into view
			if (scrollIntoView) {
				// Scrolls by the row's offset within this view, capped at 100sp, so a row near the
				// top is not scrolled past. For example, a row 40px down scrolls 40px, and a row
				// 900px down scrolls 300px when 100sp is 300px. The scroll is posted to run after
				// this call returns.
				final int top = LayoutUtil.getViewRelativePosition(BookmarkView.this, this).y;
				final int drop = Math.min(LayoutUtil.spToPx(BookmarkView.this.context, 100), top);

				if (drop > 0) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							BookmarkView.this.smoothScrollBy(0, drop);
						}
					});
				}
			}
			layout.setOpen(true);
		}

		/**
		 * Selected rows use the selection colour. Other rows get a fixed colour per depth, with
		 * level 3 and deeper sharing one colour.
		 */
		private void updateSelectionState() {
			int color;
			if (selectedBookmarks.contains(bookmark)) {
				color = res.getColor(R.color.selection);
			} else {
				switch (level) {
				case 0:
					color = 0;
					break;

				case 1:
					color = 0xFFEAEAEA;
					break;

				case 2:
					color = 0xFFE3E3E3;
					break;

				default:
					color = 0xFFDADADA;
					break;

				}
			}
			setBackgroundColor(color);
		}
	}

	/**
	 * Host callbacks, delivered on the UI thread: onOpen for a tapped non-folder bookmark, and
	 * onLoaded after each completed load from a provider that is not the placeholder.
	 */
	public interface OnActionListener {
		public void onOpen(Bookmark item);

		public void onLoaded();
	}
}
