/*
 * Base fragment for contact lists that adds a multi-select check mode, a floating section header
 * and invite and friend-request actions on top of BaseVcardListFragment. A long press puts the
 * first item in check mode and switches the host toolbar to a title showing the count. Later taps
 * toggle items, and emptying the checked set or pressing back ends the mode. A scroll listener
 * keeps the pinned header text and offset matched to the top row's section indicator. Email
 * invites run an HTTP GET in an AsyncTask and map the status code to a dialog. Accepting a friend
 * request chains a DAO lookup, an XMPP roster update, removal of the request record and
 * notifications to service clients.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.BaseContactsAdapter;
import com.selvovia.messenger.adapters.ContactsAdapter;
import com.selvovia.messenger.animations.FlipAnimation;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.Callback;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.dialogs.InviteDialog;
import com.selvovia.messenger.ui.widgets.ClearableEditText;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Constants;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionUtils;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

/**
 * T is the item type held by mAdapter. Subclasses shape behaviour through the hooks isRightItem,
 * isRightSecondItem, hasContextMenu, switchMenu and onItemClick, whose defaults here accept every
 * row or do nothing.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseContactsFragment<T> extends BaseVcardListFragment<T> implements IBackPressable {
	
	/**
	 * Stored by onCreateOptionsMenu so that switchMenu overrides can change items, and null until
	 * the menu has been created.
	 */
	protected Menu menu;
	/**
	 * Set only when the host activity implements IContactsActivity and cleared in onDetach, so
	 * every use is guarded by a null check.
	 */
	private IContactsActivity callback;
	
	/**
	 * TITLE is requested when check mode starts and SPINNER is restored by endCheckMode.
	 */
	public enum ActionBarMode {
		TITLE, SPINNER
	}
	
	public interface IContactsActivity {
		void switchActionBarMode(ActionBarMode mode);
		void updateToolbar();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement the interface leaves callback null, and the fragment
		// then works without toolbar switching.
		if(activity instanceof IContactsActivity) {
			callback = (IContactsActivity) activity;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter.notifyDataSetChanged();
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	@Override
	        public void onItemClick(AdapterView<?> parent, View view,
	        		int position, long id) {
        		
        		// List positions count header views but adapter positions do not, so with one
        		// header a tap at list position 3 maps to adapter item 2.
        		position -= mList.getHeaderViewsCount();
        		
	        	// With nothing checked the tap is an ordinary click and goes to the onItemClick
	        	// hook.
	        	if(mAdapter.getChecked().isEmpty()) {
	        		BaseContactsFragment.this.onItemClick(parent, view, position, id);
	        		return;
	        	}
	        	
	        	if (isRightSecondItem(position)) {
					final T vCard = (T) mAdapter.getItem(position);
					// If checking returns false, the tap unchecks the item instead, so repeated
					// taps toggle it.
					if (!mAdapter.setChecked(vCard, true, false)) {
						mAdapter.setChecked(vCard, false, false);
						// Unchecking the last item leaves check mode. With a filter active,
						// isDelete is true and the flip-back animation is skipped.
						if (mAdapter.getChecked().isEmpty()) {
							if (mAdapter.isFiltered()) {
		    					endCheckMode(true);
		    				} else { 
		    					endCheckMode(false);
		    				}
	    					return;
						} else {
							showCheck(vCard, false);
						}
					} else {
						showCheck(vCard,  true);
					}
	            
					// The title shows how many items are checked, for example "3".
					getActivity().setTitle(String.valueOf(mAdapter.getChecked().size()));

					switchMenu();
				}
        	}
        });
        
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @SuppressWarnings("unchecked")
    		@Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
            		int position, long id) {

            	// When a subclass returns false, long presses do nothing, but the event is still
            	// consumed by the return of true.
            	if (hasContextMenu()) {
            		position -= mList.getHeaderViewsCount();
            		final T vCard = (T) mAdapter.getItem(position);

            		// A long press only starts check mode. Once any item is checked, further long
            		// presses are ignored.
            		if (mAdapter.getChecked().isEmpty()) {
            			if (isRightItem(position)) {
            				if(callback != null) {
            					callback.switchActionBarMode(ActionBarMode.TITLE);
            				}
            				final ActionBar actionBar = getSupportActionBar();
                            actionBar.setDisplayHomeAsUpEnabled(true);
                            mAdapter.setChecked(vCard, true, false);
                            showCheck(vCard, true);
                            getActivity().setTitle("1");
                            // Keeps the long-pressed item in the inherited vCard field.
                            BaseContactsFragment.this.vCard = vCard;
                            switchMenu();
                            
                            // The whole adapter is refreshed only for a blocked-contacts list
                            // whose first row is pressed and which has no header views.
                            if (position == 0 && mList.getHeaderViewsCount() == 0
                            		&& BaseContactsFragment.this instanceof BlockedContactsFragment) {
                            	mAdapter.notifyDataSetChanged();
                            }
            			}
            		}
            	}

            	return true;
            }
        });
        
        // The listener caches the previous top position, filter state and indicator, so the header
        // text is recomputed only when the top item or the filtering changes.
        mList.setOnScrollListener(new AbsListView.OnScrollListener(){
			boolean prevFiltered;
        	String prevIndicator;
        	// Starts at -1 so the first onScroll call always counts as a change.
        	int prevVisible = -1;
        	
        	@Override
        	public void onScrollStateChanged(AbsListView view, int scrollState) {
        		return;
        	}
        	
        	@Override
        	public void onScroll(AbsListView view, int firstVisibleItem,
        			int visibleItemCount, int totalItemCount) {
        		if(mAdapter != null) {
        			if(prevVisible != firstVisibleItem ||
        			   prevFiltered != mAdapter.isFiltered()) {
        				prevFiltered = mAdapter.isFiltered();
        				// The count check skips the update when the top index is past the end, as
        				// for an empty list.
        				if(mAdapter.getCount() > firstVisibleItem) {
        					prevVisible = firstVisibleItem;
        					// For ContactsAdapter the indicator is used, with an offset of 1, only
        					// when both the top item and the next item are friends. Otherwise the
        					// header shows a single space.
        					if(mAdapter instanceof ContactsAdapter) {
        						boolean isFriend = ((ContactsAdapter)mAdapter).isInAnsaFriendList(
        								(VCard) mAdapter.getItem(firstVisibleItem));
        						boolean nextIsFriend = ((ContactsAdapter)mAdapter).isInAnsaFriendList(
        								(VCard) mAdapter.getItem(firstVisibleItem+1));
        						if(nextIsFriend && isFriend) {
        							prevIndicator = mAdapter.getIndicatorForPosition(firstVisibleItem, 1);
        						} else {
        							prevIndicator = " ";
        						}
        					} else {
        						prevIndicator = mAdapter.getIndicatorForPosition(firstVisibleItem, 0);
        					}
        					header.setText(prevIndicator);
        					header.setTranslationY(0);
        					Log.d("Scroll", "new item at top: "+prevVisible + ", ["+prevIndicator+"]");
        				}
        			} else {
        				// The top item is unchanged, so the next item's indicator decides whether
        				// the pinned header stays put or is pushed.
        				if(mAdapter.getCount() > prevVisible + 1) {
        					String nextIndicator = mAdapter.getIndicatorForPosition(prevVisible + 1 , 0);
        					boolean isFriend = false;
        					if(mAdapter instanceof ContactsAdapter) {
            					isFriend = ((ContactsAdapter)mAdapter).isInAnsaFriendList(
            							(VCard) mAdapter.getItem(firstVisibleItem));
            				}
        					// With the same indicator the header stays fixed. Passing -1 as the
        					// scroll makes the first row's own header hidden.
        					if(TextUtils.equals(prevIndicator, nextIndicator)) {
        						if (isFriend || !(mAdapter instanceof ContactsAdapter)) {
						            // same indicator
						            updateHeaderVisibility(-1, firstVisibleItem);
						            Log.d("Scroll", "don't scroll");
        						} else {
        							// A non-friend top row in a ContactsAdapter hides the header
        							// and returns early, so the invalidate below is skipped.
        							header.setVisibility(View.GONE);
        							return;
        						}
        					} else {
        						if(mAdapter instanceof ContactsAdapter && isFriend) {
            						header.setText(mAdapter.getIndicatorForPosition(prevVisible, 0));
            					}
        						// different indicator
        						View topItem = mList.getChildAt(0);
        						if(topItem != null) {
        							updateHeaderVisibility(topItem.getTop(), firstVisibleItem);
        							header.setTranslationY(topItem.getTop());
        						}
        					}
        					header.setVisibility(View.VISIBLE);
        				} else {
        					// With no next item there is nothing to push against, so the header is
        					// hidden.
        					header.setVisibility(View.GONE);
        				}
        			}
        			header.invalidate();
        		}
        	}
        });
	}

	/**
	 * Hides the in-row header of the first child when that row is partly scrolled (scroll not 0)
	 * or when the list is at adapter item 0. Every other visible row goes back to the visibility
	 * stored in its ViewHolder.
	 */
	private void updateHeaderVisibility(int scroll, int firstVisible) {
		for(int i = 0; i < mList.getChildCount(); i++) {
			View child = mList.getChildAt(i);
			if(child != null) {
				BaseContactsAdapter.ViewHolder holder = (BaseContactsAdapter.ViewHolder)child.getTag();
				if((i == 0 && scroll != 0) ||
				   (i == 0 && i ==firstVisible)) {
					holder.header.setVisibility(View.GONE);
				} else {
					holder.header.setVisibility(holder.headerVisibility);
				}
			}
		}
	}
	
	/**
	 * Builds the email-invite dialog. All checks run in the positive-button handler.
	 */
	private void inviteByEmail() {
		View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_invite_by_email, null);
		AlertDialogPro.Builder inviteEmailDialog = new AlertDialogPro.Builder(getActivity());
		inviteEmailDialog.setView(inflate);
		final ClearableEditText emailAdress = (ClearableEditText) inflate.findViewById(R.id.et_input_email_adress);
		inviteEmailDialog.setTitle(R.string.title_invite_to_ansa)
		.setMessage(R.string.mess_enter_the_contacts_email_adress)
		.setPositiveButton(R.string.title_invite_to_ansa, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null jabber id for the current user is reported as a connection error and no
				// request is sent.
				if (AnsaApplication.getCurrentUser().getJabberId() != null) {
					// The email must be 1 to 254 characters and differ from the user's own
					// address. An address equal to the user's own gives the "invite yourself"
					// error even when it fails validation, and any other invalid input gives the
					// "email not right" error.
					if (Helper.isValidEmail(emailAdress.getText().toString(), 1, 254) && !AnsaApplication.getCurrentUser().getEmail().equals(emailAdress.getText().toString())) {
					new EmailTask().execute(emailAdress.getText().toString());
					} else if (!AnsaApplication.getCurrentUser().getEmail().equals(emailAdress.getText().toString()))
						ThreadSafeHelper.broadcastToast(R.string.error_email_not_right,
														Toast.LENGTH_LONG);
					else {
						ThreadSafeHelper.broadcastToast(R.string.error_invite_yourseft,
														Toast.LENGTH_LONG);
					}
						
				} else 
				ThreadSafeHelper.broadcastToast(R.string.error_check_internet_connection,
												Toast.LENGTH_LONG);
			}
		})
		.setNegativeButton(R.string.cancel_button,null)
		.show();
		
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            case R.id.item_invite_to_ansa:
	                ManagerActivity.startInviteContactsScreen(getActivity(), 9);
	                break;
	            case R.id.item_invite_by_mail:
	                inviteByEmail();
					break;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	        return true;
	    }
	 
	/**
	 * Empty by default. Subclasses override it to handle taps made outside check mode.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
	
	/**
	 * Hook run after each check change, after check mode ends and after the menu is created. Empty
	 * here.
	 */
	protected void switchMenu() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menuitem_manage_contacts, menu);
        this.menu = menu;
        
        // Runs after this.menu is assigned so that overrides see a non-null menu.
        switchMenu();
    }
    
    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
    	super.onMenuItemActionCollapse(menuItem);
    	
    	// Posted so that updateToolbar runs on a later pass of the message loop, after the
    	// collapse handling has returned.
    	new Handler().post(new Runnable() {
			@Override
			public void run() {
				if(callback != null) {
					callback.updateToolbar();
				}
			}
    	});
    	
    	return true;
    }
    
    /**
     * Decides which rows a long press may check. The default allows every position.
     */
    protected boolean isRightItem(int position) {
    	return true;
    }
    
    /**
     * Decides which rows may be toggled while in check mode. The default allows every position.
     */
    protected boolean isRightSecondItem(int position) {
    	return true;
    }
    
    /**
     * Clears all checks silently, flips the avatars back unless isDelete is true, hides the
     * keyboard, then restores the spinner mode, action bar and menu. flipAll looks at the
     * visibility of each row's check mark rather than the adapter state, so it still finds the
     * flipped rows after the checks are cleared.
     */
    protected void endCheckMode(boolean isDelete) {
    	if (!mAdapter.getChecked().isEmpty()) {
    		mAdapter.unCheckAllSilent();
        }

    	if(!isDelete) {
    		flipAll();
    	}
    	
    	final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    	
		if (callback != null) {
			callback.switchActionBarMode(ActionBarMode.SPINNER);
		}
		initActionBar();
		switchMenu();
    }
    
    protected boolean hasContextMenu() {
    	return true;
    }
    
    /**
     * Accepts a friend request. It loads the local user, falling back to an empty VCard, fetches
     * and stores the vCard from the server when no jabber id is known, removes the request, and
     * adds a both-way roster entry. Service clients are notified only if the roster call succeeds.
     */
    protected void onAccept(final VCard curUser) {
        if (!XmppConnector.canUseConnection()) {
            ThreadSafeHelper.broadcastToast(R.string.error_check_internet_connection,
                    Toast.LENGTH_SHORT);
            return;
        }

        UsersDAO dao = new UsersDAO();
        dao.getUserAsync(curUser.getJabberId(), new IAsyncTransactionListener<VCard>() {
            @Override
            public void onTransactionComplete(VCard user) {
                final VCard _user;
                if (user != null) {
                    _user = user;
                } else {
                    _user = new VCard();
                }

                XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {

                    @Override
                    public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                        if (e == null) {
                            // An empty jabber id means no usable local record, including the
                            // freshly created VCard, so the vCard is loaded from the server.
                            if (TextUtils.isEmpty(_user.getJabberId())) {
                                try {
                                    _user.load(connection, curUser.getJabberId());
                                    _user.setInfoLoaded(true);
                                    new UsersDAO().createUserIfNotExistAsync(_user);
                                } catch (XMPPException e1) {
                                    e1.printStackTrace();
                                    ThreadSafeHelper.broadcastToast(R.string.error_check_internet_connection,
                                            Toast.LENGTH_SHORT);
                                    // A load failure returns before deleteFriendRequest, so the
                                    // request is left in place.
                                    return;
                                }
                            }
                            // Starts its own asynchronous group update and does not wait for it
                            // before the roster entry is created.
                            deleteFriendRequest(curUser);
                            _user.setUserGroups(XmppConnectionUtils.convertGroups(
                                    connection.getRoster().getEntry(_user.getJabberId())));
                            // The new roster entry is put into both the default off-the-record
                            // group and "Friends".
                            ArrayList<String> groups = new ArrayList<String>();
                            groups.add(ConstantsHelper.GROUP_OFF_THE_RECORD_DEFAULT);
                            groups.add("Friends");
                            connection.createUserAsync(curUser.getJabberId(), _user.getFullName(),
                                    groups, RosterPacket.ItemType.force_both, new Callback<Void, XMPPException>() {

                                @Override
                                public void onComplete(Void result) {
                                    // The message is addressed to the accepted user and sent from
                                    // the current user's jid. It is handed to service clients
                                    // instead of being sent here.
                                    Message message = new Message(_user.getJabberId());
                                    message.setExpire(30);
                                    message.setType(Message.Type.chat);
                                    message.setMessageType("text_message");
                                    message.addExtension(new Message.DontAddToDBExtension());
                                    message.setFrom(Helper.getCurrentUserJid());
                                    AnsaService.notifyClients(37, message);
                                    AnsaService.notifyClients(39, _user);

                                    AnsaService.notifyClients(12, _user);
                                }

                                @Override
                                public void onError(XMPPException error) {
                                    ThreadSafeHelper.broadcastToast(R.string.error_check_internet_connection,
                                            Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Moves the contact into the "Friends" group. On success it notifies clients with a
     * decline-request message, deletes the stored request, and then removes the item from the
     * adapter and refreshes it. Without a usable connection it only shows a toast.
     */
    protected void deleteFriendRequest(final VCard vCard) {
        XmppConnection connection = XmppConnector.getConnection();
        if (connection == null || !XmppConnector.canUseConnection()) {
            ThreadSafeHelper.broadcastToast(R.string.error_check_internet_connection,
                    Toast.LENGTH_SHORT);
            return;
        }
        connection.updateUserGroupsAsync(vCard.getJabberId(),
                Arrays.asList("Friends"), -1,
                new Callback<Collection<String>, XMPPException>() {

                    @Override
                    public void onComplete(Collection<String> result) {
                        AnsaService.notifyClients(37,
                                Message.getDeclineFriendRequestMessage(vCard.getJabberId()));
                        new FriendRequestsDAO().removeRequestAsync(vCard.getJabberId(),
                                new IAsyncTransactionListener<Void>() {

                            @SuppressWarnings("unchecked")
                            @Override
                            public void onTransactionComplete(Void result) {
                                mAdapter.remove((T) vCard);
                                mAdapter.notifyDataSetChanged();
                            }

                        });
                    }

                    @Override
                    public void onError(XMPPException error) {
                        ThreadSafeHelper.broadcastToast(R.string.server_error, Toast.LENGTH_SHORT);
                    }
                });
    }
	/**
	 * Reverses the flip on every visible row whose check mark is showing, with a 100 ms stagger. j
	 * counts only the flipped rows: if rows 0 and 2 are checked and row 1 is not, their delays are
	 * 0 and 100 ms, not 0 and 200 ms.
	 */
	private void flipAll() {
		for(int i=0, j=0; i<mList.getChildCount(); i++, j++) {
			final View view = mList.getChildAt(i);
			if(view != null) {
				final BaseContactsAdapter.ViewHolder holder = (BaseContactsAdapter.ViewHolder)view.getTag();
				if(holder == null || holder.elementChecked.getVisibility() != View.VISIBLE) {
					j--;
					continue;
				}
				final FlipAnimation flipAnimation = new FlipAnimation(holder.avatar, holder.elementChecked);
				flipAnimation.setDuration(300);
				flipAnimation.reverse();

				holder.avatarHolder.postDelayed(new Runnable() {
					@Override
					public void run() {
						holder.avatarHolder.startAnimation(flipAnimation);
					}
				}, j*100);
			}
		}
	}
	
    /**
     * Converts an adapter position to a child index as position plus headers minus first visible
     * position. For example, item 5 with one header and first visible position 4 gives child 2. A
     * position of -1 or an off-screen row yields no view, so nothing is animated.
     */
    private void showCheck(T vCard, boolean check) {
    	final int position = mAdapter.getPosition(vCard);
    	if(position != -1) {
    		final int realPosition = position + mList.getHeaderViewsCount();
    		View view = mList.getChildAt(realPosition - mList.getFirstVisiblePosition());
    		if(view!= null) {
				final BaseContactsAdapter.ViewHolder holder = (BaseContactsAdapter.ViewHolder)view.getTag();
				if(holder != null) {
					final FlipAnimation flipAnimation = new FlipAnimation(holder.avatar, holder.elementChecked);
					// Checking flips the avatar over to the check mark, and unchecking plays the
					// same animation in reverse.
					if(!check) {
						flipAnimation.reverse();
					}
					holder.avatarHolder.startAnimation(flipAnimation);
					holder.avatarHolder.invalidate();
					final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
    		}
    	}
    }

	/**
	 * The back press is consumed only while items are checked. Otherwise it is left to the
	 * activity.
	 */
	@Override
	public boolean onBackPressed() {
		if (!mAdapter.getChecked().isEmpty()) {
			endCheckMode(false);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Sends the invite GET on a background thread and stores the response in a field, which
	 * onPostExecute then reads on the UI thread.
	 */
	class EmailTask extends AsyncTask<String, Void, Void> {
		
		HttpResponse response;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected Void doInBackground(String... params) {
			try {
				// Each query value is URL-encoded as UTF-8, so characters such as '@' and '+' in
				// an email address survive the query string.
				String resource = "http://" + Constants.XMPP_SERVER + ":8080"
						+ String.format("/invite/?jid=%s&key=%s&email=%s",
								URLEncoder.encode(AnsaApplication.getCurrentUser().getJabberId(), "UTF-8"),
								URLEncoder.encode(Constants.GET_JID_KEY, "UTF-8"),
								URLEncoder.encode(params[0], "UTF-8"));
				HttpClient httpclient = new DefaultHttpClient();
				try {
			        HttpGet httpget = new HttpGet(resource);
			        HttpResponse httpResponse = httpclient.execute(httpget);
			        if (httpResponse.getEntity() != null) {
			        	// Buffering the entity keeps the body readable after the connection
			        	// manager is shut down in the finally block.
			        	httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
			        }
			        response = httpResponse;
				} finally {
					// Shutdown runs even when execute throws.
					httpclient.getConnectionManager().shutdown();
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			
			
			// Errors are swallowed and leave response null, which onPostExecute reports as a
			// connection problem.
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A detached fragment has no activity to build dialogs on, so the result is dropped.
			if (!isAdded()) {
				return;
			}
			
			if (response == null) {
				new AlertDialogPro.Builder(getActivity()).
				setTitle(R.string.title_error).
				setMessage(R.string.error_check_internet_connection).
				setPositiveButton(R.string.out_button, null).
				show();
				return;
			}
			// Only status codes 500, 200 and 409 produce a dialog. Any other code shows nothing.
			if (response.getStatusLine().getStatusCode() == 500) {
				new AlertDialogPro.Builder(getActivity()).
				setTitle(R.string.title_error).
				setMessage(R.string.internal_problems_with_server).
				setPositiveButton(R.string.out_button,null).
				show();
				return;
			}
			if (response.getStatusLine().getStatusCode() == 200) {
				new AlertDialogPro.Builder(getActivity()).
				setTitle(R.string.title_success).
				setMessage(R.string.letter_sent_to_email).
				setPositiveButton(R.string.out_button,null).
				show();
				return;
			}
			// On 409 the body is read line by line and joined without line breaks. Its short jid
			// form is used for a synchronous local user lookup.
			if (response.getStatusLine().getStatusCode() == 409) {
				
				try {
					// the response body holds the jid of the already registered user
					InputStream iStream = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
					String inputLine = "";
					String buff = "";
			        while ((inputLine = reader.readLine()) != null) 
			        	buff += inputLine;
					
			        VCard registeredUser = new UsersDAO().getUser(Helper.getShortJid(buff));
			        
			        // A user already in "Friends" gets an "already in list" dialog. Otherwise
			        // InviteDialog opens, with a VCard built from the response body when no local
			        // record exists.
			        if ( registeredUser != null && registeredUser.getUserGroups().contains("Friends")) {
						if (registeredUser.getUserGroups().contains("Friends")) {
							new AlertDialogPro.Builder(getActivity()).
							setTitle(R.string.mess_user_in_the_list_already_hint).
							setMessage(String.format(getActivity().getString(R.string.mess_user_in_the_list_already), Helper.getShortJid(buff))).
							setPositiveButton(R.string.out_button,null).
							show();
							return;
						}
				    
			        } else {
			        	if (registeredUser == null) {
			        		registeredUser = new VCard();
			        		registeredUser.setJabberId(buff);
			        	}
			        	InviteDialog.showDialog(getActivity(), registeredUser,null, BaseActivity.INVITE_DIALOG_HELPER);
			        }
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
	
	}
}
