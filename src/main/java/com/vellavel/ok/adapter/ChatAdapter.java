/*
 * Binds a chat's message list to left or right bubble rows for a ChatActivity, showing a text,
 * image, voice, location or transfer section per message and wiring taps to resend, view, play or
 * open details. getView reuses rows through a tagged ViewHolder and hands each one to
 * bindViewData, which picks the section from the message type code. Incoming voice clips are
 * looked up in a local directory by getCachedVoicePath and otherwise fetched by CommonDownloadTask
 * before they can be played. Playback uses one shared MediaPlayer; playMusic tracks the current
 * clip in isPlaying and lastImageView, and the Timer from startCount animates its icon. Selection
 * mode, entered through setUI or the long-press dialog's delete, shows checkboxes whose states
 * collect in mSelectMap for getSelectItems.
 */
package com.vellavel.ok.adapter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;
import com.vellavel.ok.R;
import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.activity.GeocoderActivity;
import com.vellavel.ok.activity.OrderDetailActivity;
import com.vellavel.ok.activity.PictureDetailActivity;
import com.vellavel.ok.entity.Message;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.tool.FileDeskAllocator;
import com.vellavel.ok.tool.ImageTools;
import com.vellavel.ok.tool.ToastUtil;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.ImDialogView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 聊天界面的adapter
 */
public class ChatAdapter extends BaseAdapter {
	private static final String TAG = "ChatAdapter";

	/**
	 * Works out to 121 dp, the width given to clips longer than 20 seconds on both sides.
	 */
	private final static int VOICE_MAX_WIDTH = 30 * 4 + 1;
	/**
	 * One player is shared by every row, so at most one clip sounds at a time; playMusic resets it
	 * before loading each new clip.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * The icon and side of the clip started last, so playMusic can restore its resting image when
	 * another clip interrupts it.
	 */
	ImageView lastImageView;
	boolean lastFromMe;
	/**
	 * Selection mode flag; while true, every bound row shows its checkbox.
	 */
	private boolean isDelete = false;
	/**
	 * Maps a message's database _id to its checkbox state; unticking stores false instead of
	 * removing the key, and cancelCheckbox does not clear the map.
	 */
	private HashMap<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();
	private LayoutInflater mInflater;
	private ChatActivity mContext;
	private List<Message> messages;
	/**
	 * Frame counter for the startCount animation, cycling through 0 and 1.
	 */
	int count = 0;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Set by the completion listener so that animation ticks still queued draw the resting icon.
	 */
	private boolean isStop = false;
	/**
	 * Path of the clip now playing, or "" when none; playMusic compares the tapped path with it.
	 */
	String isPlaying = "";
	protected ImageLoader mImageLoader;
	UserInfo userInfo;
	UserInfo myUserInfo;
	private DisplayImageOptions options;

	public ChatAdapter(ChatActivity context, List<Message> messages,
			UserInfo userInfo, UserInfo myInfo) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		mImageLoader = ImageLoader.getInstance();
		this.messages = messages;
		this.userInfo = userInfo;
		this.myUserInfo = myInfo;
		// Used for own images and location snapshots: a placeholder while loading and on an empty
		// URI or failure, memory and disk caching, RGB_565 pixels (2 bytes each instead of 4 for
		// ARGB_8888) and exact scaling to the view.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.dialogbox_error)
				.showImageOnFail(R.drawable.dialogbox_error)
				.showImageOnLoading(R.drawable.dialogbox_loading)
				.cacheInMemory(true).cacheOnDisk(true)
				.resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	public void setData(List<Message> messages) {
		// Only triggers a redraw; the argument is not stored, so rows still come from the list
		// given to the constructor.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Row count equals the size of that shared list.
		return messages.size();
	}

	@Override
	public Object getItem(int arg0) {
		return messages.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "-----------position---------" + position);
		final Message message = messages.get(position);
		int come = message.getCome();
		// A come value of 1 marks a message this user sent and selects the right-side layout; any
		// other value gets the left one.
		final boolean from_me = come == 1;
		ViewHolder viewHolder;
		// The holder is stored under a tag key that depends on come, so a recycled row built for
		// the other side yields no holder for this key and a fresh row of the right layout is
		// inflated instead.
		if (convertView != null && convertView.getTag(2130838500 + come) != null) {
			viewHolder = (ViewHolder) convertView.getTag(2130838500 + come);
		} else {
			if (come == 1) {// 自己发送的消息，使用right布局
				convertView = mInflater.inflate(R.layout.chat_item_right, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.chat_item_left, null);
			}
			viewHolder = buildHolder(convertView);
			convertView.setTag(2130838500 + come, viewHolder);
			// Also records which holder key this row carries, under R.string.app_name.
			convertView.setTag(R.string.app_name, 2130838500
					+ come);
		}
		if (isDelete) {
			viewHolder.checkBox.setVisibility(CheckBox.VISIBLE);
			// The listener is replaced before setChecked so the change that setChecked fires, and
			// later taps, write to this message's id rather than to the message the recycled row
			// showed before.
			viewHolder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mSelectMap.put(message.get_id(), isChecked);
				}
			});
			// Messages never ticked show as unchecked.
			viewHolder.checkBox.setChecked(mSelectMap.containsKey(message.get_id()) ? mSelectMap.get(message.get_id()).booleanValue() : false);
		} else {
			viewHolder.checkBox.setVisibility(CheckBox.GONE);
		}
		bindViewData(viewHolder, from_me, position, message);
		return convertView;
	}

	/**
	 * 消息重发失败
	 * 
	 * @param reSendView
	 */
	public void reSendFail(final ImageView reSendView) {
		// Shows the resend icon again so the user can retry.
		reSendView.setVisibility(View.VISIBLE);
		ToastUtil.show(mContext, "消息重发失败，请检查网络是否畅通");
	}

	/**
	 * 返回选中的items 数据库_Id
	 * 
	 * @return
	 */
	public List<Integer> getSelectItems() {
		// Keeps only ids whose value is true; the order follows HashMap iteration, not list order,
		// and the list is empty when nothing is ticked.
		List<Integer> list = new ArrayList<Integer>();
		Iterator<Map.Entry<Integer, Boolean>> iterator = mSelectMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iterator.next();
			if (entry.getValue()) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	public void setUI() {
		// Redraws so every visible row shows its checkbox.
		isDelete = true;
		notifyDataSetChanged();
	}

	public void cancelCheckbox() {
		// Checkboxes are hidden on the redraw, but earlier ticks stay in mSelectMap and reappear
		// on the next setUI.
		isDelete = false;
		notifyDataSetChanged();
	}

	public void markAsRead(int id) {
		// Updates this chat row through the content provider, setting read to 1; id 42 gives the
		// URI ending in /chats/42.
		Uri rowuri = Uri.parse("content://com.vellavel.ok.provider.Chat/chats/" + id);
		L.d("markAsRead: " + rowuri);
		ContentValues values = new ContentValues();
		values.put("read", 1);
		mContext.getContentResolver().update(rowuri, values, null, null);
	}

	/**
	 * Does no network work: it returns the cached path when a file named
	 * after the URL's last path segment exists in the yueche8Voice directory, else null. For
	 * example, ".../voice/abc.amr" maps to "<dir>/abc.amr". Two URLs ending in the same name share
	 * one cache file.
	 */
	private String getCachedVoicePath(String url, final ViewHolder viewHolder) {
		File file = FileDeskAllocator.allocateDir(mContext, false, "yueche8Voice");
		String voiceName;
		String[] arr = url.split("/");
		voiceName = arr[arr.length - 1];
		String voicePath = file.getAbsolutePath() + "/" + voiceName;
		File filevoice = new File(voicePath);
		if (filevoice.exists()) {
			return filevoice.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * 绑定数据
	 * 
	 * @param holder
	 * @param from_me
	 * @param position
	 * @param message
	 */
	private void bindViewData(final ViewHolder holder, final boolean from_me,
			final int position, final Message message) {
		// An upload value of "2" marks a failed send; only then are the resend icons shown.
		boolean isFail = false;
		if ("2".equals(message.getUpload())) { // 是否发送失败
			isFail = true;
		}
		// The first row always shows its time so the list opens with a time header.
		if (message.isShowTime() || position == 0) { // 是否显示时间
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.time.setVisibility(View.GONE);
		}
		holder.time.setText(message.getTime());
		holder.content.setVisibility(View.VISIBLE);
		// The type code chooses one section, "0" text, "1" image, "2" voice, "3" location, "4"
		// transfer; each branch sets the visibility of all five section containers because a
		// recycled row may have shown another type.
		if (StringUtils.isNotEmpty(message.getType())) {
			// 文本消息
			if ("0".equals(message.getType())) {
				holder.content.setText(message.getMessage());
				holder.linearLayoutText.setVisibility(View.VISIBLE);
				holder.linearLayoutImage.setVisibility(View.GONE);
				holder.relativeLayoutVoice.setVisibility(View.GONE);
				holder.linearLayoutLocation.setVisibility(View.GONE);
				holder.frame_transfer_accounts.setVisibility(View.GONE);
				// Hidden first so a row recycled from a failed message does not keep its icon; the
				// stale listener cannot be reached while the icon is hidden.
				holder.reSendText.setVisibility(View.GONE);
				if (isFail) {
					holder.reSendText.setVisibility(View.VISIBLE);
					holder.reSendText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Hidden at once so the resend cannot be tapped twice; reSendFail
							// shows it again on failure.
							holder.reSendText.setVisibility(View.GONE);
							// A Handler created in the click runs reSendText on the main thread
							// 200 ms later, after the icon has been hidden.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									int success = mContext.reSendText(
											message.getType(), message.getMessage(),message.getPid());
									// A return of 1 means sent; the status is changed in memory
									// only.
									if (1 == success) {
										message.setUpload("1");
									} else {
										reSendFail(holder.reSendText);
									}
								}
							}, 200);
						}
					});
				}
				holder.content.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						// Dialog type 3 offers copy and delete.
						showDialog(from_me, message.getMessage(), 3);
						return true;
					}
				});
			} else if ("1".equals(message.getType())) {
				// 图片
				holder.relativeLayoutVoice.setVisibility(View.GONE);
				holder.linearLayoutText.setVisibility(View.GONE);
				holder.linearLayoutLocation.setVisibility(View.GONE);
				holder.linearLayoutImage.setVisibility(View.VISIBLE);
				holder.frame_transfer_accounts.setVisibility(View.GONE);
				// Clears any background left by the row's previous binding.
				holder.image.setBackgroundResource(0);
				if (isFail) {
					holder.reSendImageView.setVisibility(View.VISIBLE);
					holder.reSendImageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							holder.reSendImageView.setVisibility(View.GONE);
							// A failed image's body is a local file path; it is uploaded again
							// with zero coordinates, an empty title and type "1".
							File file = new File(message.getMessage());// 本地
							mContext.uploadPhotoFile(file,
									message.getPid(), 0d, 0d, "", "1",
									holder.reSendImageView);
						}
					});
				} else {
					holder.reSendImageView.setVisibility(View.GONE);
				}
				// Own images use the options with placeholders; others use the loader's default
				// options.
				if (from_me) {
					mImageLoader.displayImage(message.getMessage(),
							holder.image, options);
				} else {
					mImageLoader.displayImage(message.getMessage(),
							holder.image);
				}
				holder.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mContext,PictureDetailActivity.class);
						// The full view opens getBigImg, while the bubble shows getMessage.
						intent.putExtra("pictureUrl", message.getBigImg());
						intent.putExtra("from_frinend", true);
						mContext.startActivity(intent);
					}
				});
				holder.image.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						// Dialog type 1 offers save; from_me decides whether save reads a local
						// file or loads by URL.
						showDialog(from_me, message.getMessage(), 1);
						return true;
					}
				});
			} else if ("2".equals(message.getType())) {
				// 语音 相应布局显示
				holder.relativeLayoutVoice.setVisibility(View.VISIBLE);
				holder.linearLayoutText.setVisibility(View.GONE);
				holder.linearLayoutImage.setVisibility(View.GONE);
				holder.linearLayoutLocation.setVisibility(View.GONE);
				holder.frame_transfer_accounts.setVisibility(View.GONE);
				if (from_me) {
					LayoutParams layoutParams;
					// Duration is a string of seconds, so a non-numeric value makes
					// Integer.valueOf throw NumberFormatException; a zero duration returns before
					// the width, listeners and seconds label below are set.
					int duration = Integer.valueOf(message.getDuration());
					if (duration == 0) {
						return;
					}
					// Own clip width by duration: up to 2 s 64 dp, up to 4 s 70 dp, up to 10 s 84
					// dp, up to 20 s 100 dp, longer 121 dp; a 7 s clip gets 84 dp.
					if (duration <= 2) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								16 * 4), LayoutParams.WRAP_CONTENT);
					} else if (duration <= 4) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								70), LayoutParams.WRAP_CONTENT);
					} else if (duration <= 10) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								21 * 4), LayoutParams.WRAP_CONTENT);
					} else if (duration <= 20) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								25 * 4), LayoutParams.WRAP_CONTENT);
					} else if (duration < 30) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								VOICE_MAX_WIDTH), LayoutParams.WRAP_CONTENT);
					} else {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								VOICE_MAX_WIDTH), LayoutParams.WRAP_CONTENT);
					}
					holder.voiceImageView.setLayoutParams(layoutParams);
					holder.reSendVoice.setVisibility(View.GONE);
					if (isFail) {
						holder.reSendVoice.setVisibility(View.VISIBLE);
						holder.reSendVoice.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								holder.reSendVoice.setVisibility(View.GONE);
								// A failed own voice clip is a local file and is uploaded again
								// with its duration.
								File file = new File(message.getMessage());// 本地
								mContext.uploadVoiceFile(file,
										message.getPid(), message.getDuration(),
										holder.reSendVoice);
							}
						});
					} else {
						holder.reSendVoice.setVisibility(View.GONE);
					}
					holder.voiceImageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Own clips play straight from the message body, with right-side
							// icons.
							playMusic(message.getMessage(),
									holder.voiceImageView, true);
						}
					});
					holder.seconds.setText(message.getDuration() + "\"");
				} else {
					LayoutParams layoutParams;
					int duration = Integer.valueOf(message.getDuration());
					if (duration == 0) {
						return;
					}
					// Incoming widths: up to 2 s 64 dp, up to 4 s 90 dp, up to 10 s 124 dp, up to
					// 20 s 160 dp, longer 121 dp; a 15 s clip gets 160 dp.
					if (duration <= 2) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								16 * 4), LayoutParams.WRAP_CONTENT);
					} else if (duration <= 4) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								90), LayoutParams.WRAP_CONTENT);
					} else if (duration <= 10) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								124), LayoutParams.WRAP_CONTENT);
					} else if (duration <= 20) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								160), LayoutParams.WRAP_CONTENT);
					} else if (duration < 30) {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								VOICE_MAX_WIDTH), LayoutParams.WRAP_CONTENT);
					} else {
						layoutParams = new LayoutParams(Tool.dip2px(mContext,
								VOICE_MAX_WIDTH), LayoutParams.WRAP_CONTENT);
					}
					holder.voiceImageView.setLayoutParams(layoutParams);
					holder.voiceImageView.setMaxWidth(Tool.px2dip(mContext, 212));
					// Records the URL this row shows; CommonDownloadTask compares its own URL with
					// this tag when it finishes.
					holder.voiceImageView.setTag(message.getMessage());
					String pathVoices = getCachedVoicePath(message.getMessage(), holder);
					// No cached file: the task downloads it, and the play listener is attached
					// only in onPostExecute once the download finishes, if the row still shows
					// this clip.
					if (pathVoices == null) {// 第一次下载
						holder.voiceImageView.setOnClickListener(null);
						new CommonDownloadTask(holder).execute(message.getMessage());
					} else {
						// The URL is replaced in memory by the local path; later binds pass this
						// path to getCachedVoicePath, whose last segment is the same file name, so the
						// cache lookup still hits.
						message.setMessage(pathVoices);
						holder.voiceImageView.setLayoutParams(layoutParams);
						holder.voiceImageView.setMaxWidth(Tool.px2dip(mContext, 212));
						holder.voiceImageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								playMusic(message.getMessage(), holder.voiceImageView, false);
							}
						});
					}
					holder.seconds.setText(message.getDuration() + "\"");
				}
				// Dialog type 2 offers delete only.
				holder.voiceImageView.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View arg0) {
								showDialog(false, "", 2);
								return true;
							}
						});
			}
		else if ("3".equals(message.getType())) {
			//位置
				holder.relativeLayoutVoice.setVisibility(View.GONE);
				holder.linearLayoutText.setVisibility(View.GONE);
				holder.linearLayoutImage.setVisibility(View.GONE);
				holder.linearLayoutLocation.setVisibility(View.VISIBLE);
				holder.frame_transfer_accounts.setVisibility(View.GONE);
				holder.send_location.setText(message.getLocation_title());
				// The location bubble shows the image named by the message body.
				mImageLoader.displayImage(message.getMessage(),
						holder.send_location_default, options);
				holder.re_send_location.setVisibility(View.GONE);
				if (isFail) {
					holder.re_send_location.setVisibility(View.VISIBLE);
					holder.re_send_location.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							holder.re_send_location.setVisibility(View.GONE);
							File file = new File(message.getMessage());// 本地
							// Uploaded again as type "3" with the stored coordinates and title.
							mContext.uploadPhotoFile(
									file, message.getPid(),
									message.getLat(), message.getLon(),
									message.getLocation_title(),
									"3",
									holder.re_send_location);
						}
					});
				} else {
					holder.re_send_location.setVisibility(View.GONE);
				}
				holder.send_location_default.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Opens the map screen at the message's coordinates.
						Intent intent = new Intent(mContext,GeocoderActivity.class);
						intent.putExtra("lat", message.getLat());
						intent.putExtra("lon", message.getLon());
						mContext.startActivity(intent);
					}
				});
				holder.send_location_default.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						showDialog(false, "", 2);
						return true;
					}
				});
				
			} else if("4".equals(message.getType())){//转账消息
				holder.relativeLayoutVoice.setVisibility(View.GONE);
				holder.linearLayoutText.setVisibility(View.GONE);
				holder.linearLayoutImage.setVisibility(View.GONE);
				holder.linearLayoutLocation.setVisibility(View.GONE);
				holder.frame_transfer_accounts.setVisibility(View.VISIBLE);
				// Shows the message body as the title and getAccount as the amount text; transfer
				// rows get no long-press dialog.
				holder.transfer_accounts_theme.setText(message.getMessage());
				holder.transfer_accounts_text.setText(message.getAccount());
				holder.frame_transfer_accounts.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Opens the order detail for this transfer's order number.
						Intent orderDetail = new Intent(mContext,OrderDetailActivity.class);
						orderDetail.putExtra("orderNo",message.getOrder_no());
						mContext.startActivity(orderDetail);
					}
				});
			}
		}
	}
	/**
	 * Downloads a voice URL into the yueche8Voice directory under its last path segment and
	 * returns that path, or null after a URL or IO error. An existing file is kept as is and its
	 * path returned without writing; a new one is written to a part file that becomes the clip
	 * only when complete.
	 */
	private class CommonDownloadTask extends AsyncTask<String, Integer, String> {
		ViewHolder viewHolder;
		String voiceUrl;

		public CommonDownloadTask(ViewHolder viewHolder) {
			this.viewHolder = viewHolder;
		}
		protected String doInBackground(String... params) {
				OutputStream output = null;
				HttpURLConnection urlConn = null;
				File part = null;
				// Kept so onPostExecute can compare it with the row's tag and start a retry.
				voiceUrl = params[0];
				try {
					URL url = new URL(params[0]);
					// 联网请求
					urlConn = (HttpURLConnection) url.openConnection();
					// The request is made before the existence check, so a connection is opened
					// even when the file is already cached.
					InputStream input = urlConn.getInputStream();
					File file = FileDeskAllocator.allocateDir(mContext, false,"yueche8Voice");
					String voiceName;
					String[] arr = params[0].split("/");
					voiceName = arr[arr.length - 1];
					String voicePath = file.getAbsolutePath() + "/" + voiceName;
					File filevoice = new File(voicePath);
					if (filevoice.exists()) {
					} else {
						// The temp file lives in the same directory, so the rename stays on one
						// file system, and its unique name keeps two parallel downloads from
						// writing to the same file.
						part = File.createTempFile("voice", ".part", file);
						output = new FileOutputStream(part);
						byte buffer[] = new byte[1024];
						int inputSize = 0;
						while ((inputSize = input.read(buffer)) != -1) {
							output.write(buffer, 0, inputSize);
						}
						output.flush();
						part.renameTo(filevoice);
					}
					// Also returned when the file already existed.
					return voicePath;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						// output is still null when the file existed or an error came before it
						// was opened; the exception that close then throws is caught here, so the
						// cleanup below still runs.
						output.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (part != null) {
						// After a successful rename nothing exists at this path, so delete does
						// nothing; otherwise it removes the leftover partial file.
						part.delete();
					}
					if (urlConn != null) {
						urlConn.disconnect();
					}
				}

				return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
				// The row was bound to another message meanwhile; that message set its own listener.
				if (!voiceUrl.equals(viewHolder.voiceImageView.getTag())) {
					return;
				}
				// Puts the resting left icon on the row once the clip is ready.
				viewHolder.voiceImageView.setImageResource(R.drawable.voice_left_normal);
				viewHolder.voiceImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// A failed download is fetched again on a tap.
						if (result == null) {
							new CommonDownloadTask(viewHolder).execute(voiceUrl);
						} else {
							playMusic(result, viewHolder.voiceImageView, false);
						}
					}
				});
			 
		}
	}

	/**
	 * Shows a long-press menu; content is the message body, and type picks which of save, copy and
	 * delete are shown.
	 */
	public void showDialog(final boolean from_me, final String content, final int type) {
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口里面的内容
		window.setContentView(R.layout.my_alert_dialog);
		// 设置点击事件
		TextView save = (TextView) window.findViewById(R.id.save);
		TextView delete = (TextView) window.findViewById(R.id.delete);
		TextView copy = (TextView) window.findViewById(R.id.copy);
		View view = window.findViewById(R.id.alert_line);
		// Type 1 shows save and delete, type 2 delete only, type 3 copy and delete; any other
		// value keeps the layout's own visibility.
		if (type == 1) {
			view.setVisibility(View.VISIBLE);
			save.setVisibility(View.VISIBLE);
			copy.setVisibility(View.GONE);
		} else if (type == 2) {
			view.setVisibility(View.GONE);
			save.setVisibility(View.GONE);
			copy.setVisibility(View.GONE);
		} else if (type == 3) {
			save.setVisibility(View.GONE);
			copy.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
		}
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// An own image is read from its local path, any other is fetched synchronously by
				// ImageLoader on the main thread; insertImage is called even with a null bitmap,
				// and the toast appears only for a non-null one.
				Bitmap bitmap = null;
				if (from_me) {
					bitmap = ImageTools.getPhotoFromSDCard(content);
					mContext.insertImage(bitmap);
				} else {
					bitmap = ImageLoader.getInstance().loadImageSync(content);
					mContext.insertImage(bitmap);
				}
				if (bitmap != null) {
					Toast.makeText(mContext.getApplicationContext(), "图片保存成功，请到您的相册查看", Toast.LENGTH_LONG).show();
				}
			}
		});
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// Enters selection mode instead of deleting the pressed message; that message is
				// not ticked for the user.
				mContext.setLongListener();
				setUI();
			}
		});
		copy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
				mContext.setClipboard(content);
			}
		});
	}

	public void stopPlayMusic() {
		// timer is set whenever the player is playing, because playMusic starts playback and
		// startCount together; the icon and isPlaying are left unchanged here.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			timer.cancel();
		}
	}

	public void updateSendStatus(String pid) {
		// Marks every message whose pid matches as uploaded; messages with a null pid are skipped,
		// and the list is not redrawn here.
		for (int i = 0; i < messages.size(); i++) {
			Message msg = messages.get(i);
			if(msg.getPid() != null){
				if(msg.getPid().equals(pid)){
					msg.setUpload("1");
				}
			}
			
		}
		
	}
public void startCount(final ImageView imageView,final boolean from_me){
		// Every 200 ms, on the UI thread, the icon alternates between frame 1 and the resting
		// image: 0 ms frame 1, 200 ms resting, 400 ms frame 1. Once isStop is set, each tick draws
		// the resting image until the timer is cancelled.
		count = 0;
		// A new Timer on each call; playMusic cancels the previous one before starting another
		// clip.
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isStop){
							if(from_me){
								imageView.setImageResource(R.drawable.voice_right_normal);
							}else{
								imageView.setImageResource(R.drawable.voice_left_normal);
							}
						}else{
							// Wraps count so it only takes the values 0 and 1.
							if(count == 2){
								count = 0;
							}
							if(count == 0){
								if(from_me){
									imageView.setImageResource(R.drawable.voice_right_1);
								}else{
									imageView.setImageResource(R.drawable.voice_left_1);
								}
							}else if(count == 1){
								if(from_me){
									imageView.setImageResource(R.drawable.voice_right_normal);
								}else{
									imageView.setImageResource(R.drawable.voice_left_normal);
								}
							}
							count++;
						}
					}
				});
			}
		};
		timer.schedule(timerTask, 0, 200);
	}
private void playMusic(String path, final ImageView imageView, final boolean from_me) {
		try {
					// A tap on the clip now playing stops it and restores its icon; if the path
					// matches but the player is idle, nothing happens.
					if (isPlaying.equals(path)) {// 点击的是正在播放的语音
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
							timer.cancel();
							if (from_me) {
								imageView.setImageResource(R.drawable.voice_right_normal);
							} else {
								imageView.setImageResource(R.drawable.voice_left_normal);
							}
							isPlaying = "";
						}
					} else {
						// A different clip was playing: stop it and restore that clip's icon using
						// the side stored in lastFromMe.
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
							timer.cancel();
							if (lastFromMe) {
								lastImageView.setImageResource(R.drawable.voice_right_normal);
							} else {
								lastImageView.setImageResource(R.drawable.voice_left_normal);
							}
						}
						// reset returns the player to idle so setDataSource is allowed after an
						// earlier clip.
						mMediaPlayer.reset();
						File file = new File(path);
						FileInputStream fis;
						fis = new FileInputStream(file);
						// Uses the file's descriptor; the stream may be closed once setDataSource
						// has returned.
						mMediaPlayer.setDataSource(fis.getFD());
						fis.close();
						// prepare blocks until the clip is ready, here on the main thread.
						mMediaPlayer.prepare();
						mMediaPlayer.start();
						isStop = false;
						lastImageView = imageView;
						lastFromMe = from_me;
						// Completion clears isPlaying so a later tap on the same clip plays it
						// again.
						mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								isPlaying = "";
								isStop = true;
								timer.cancel();
								if (from_me) {
									imageView.setImageResource(R.drawable.voice_right_normal);
								} else {
									imageView.setImageResource(R.drawable.voice_left_normal);
								}
							}
						});
						startCount(imageView, from_me);
						// Set last, so an exception earlier leaves the previous value in place.
						isPlaying = path;
					}

				} catch (Exception e) {
					// Any failure, such as a missing file or an unreadable format, is printed; no
					// clip plays and the icon stays as it was.
					e.printStackTrace();
				}
	}

	/**
	 * Holds one row's looked-up views; buildHolder fills it the same way for both layouts.
	 */
	private static class ViewHolder {
		TextView content;
		TextView time;
		ImDialogView image;
		LinearLayout linearLayoutText;
		CheckBox checkBox;
		LinearLayout relativeLayoutVoice;
		LinearLayout linearLayoutImage;
		LinearLayout linearLayoutLocation;
		ImageView voiceImageView;
		TextView seconds;
		ImageView reSendText;
		ImageView reSendImageView;
		ImageView reSendVoice;
		ImageView re_send_location;
		TextView send_location;
		ImageView send_location_default;
		FrameLayout frame_transfer_accounts;
		TextView transfer_accounts_theme;
		TextView transfer_accounts_text;
		
	}

	private ViewHolder buildHolder(View convertView) {
		// Both layouts are looked up with the same ids; an id absent from a layout leaves its
		// field null, and binding a section that uses it would throw NullPointerException.
		ViewHolder holder = new ViewHolder();
		holder.content = (TextView) convertView.findViewById(R.id.textView2);
		holder.time = (TextView) convertView.findViewById(R.id.datetime);
		holder.image = (ImDialogView) convertView.findViewById(R.id.send_default);
		holder.linearLayoutText = (LinearLayout) convertView.findViewById(R.id.relativeLayoutText);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_check);
		holder.relativeLayoutVoice = (LinearLayout) convertView.findViewById(R.id.rela_voice_id);
		holder.voiceImageView = (ImageView) convertView.findViewById(R.id.show_voices);
		holder.linearLayoutImage = (LinearLayout) convertView.findViewById(R.id.lineLayout_image_id);
		holder.seconds = (TextView) convertView.findViewById(R.id.seconds);
		holder.reSendText = (ImageView) convertView.findViewById(R.id.re_send_text);
		holder.reSendImageView = (ImageView) convertView.findViewById(R.id.re_send_image);
		holder.reSendVoice = (ImageView) convertView.findViewById(R.id.re_send_voice);
		holder.linearLayoutLocation = (LinearLayout) convertView.findViewById(R.id.lineLayout_location_id);
		holder.re_send_location = (ImageView) convertView.findViewById(R.id.re_send_location);
		holder.send_location_default = (ImageView) convertView.findViewById(R.id.send_location_default);
		holder.send_location = (TextView) convertView.findViewById(R.id.im_location_title);
		holder.frame_transfer_accounts = (FrameLayout)convertView.findViewById(R.id.frame_transfer_accounts);
		holder.transfer_accounts_theme = (TextView) convertView.findViewById(R.id.transfer_accounts_theme);
		holder.transfer_accounts_text = (TextView) convertView.findViewById(R.id.transfer_accounts_text);
		return holder;
	}
}
