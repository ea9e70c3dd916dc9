/*
 * Pull-to-refresh container that moves a content view down and slides a header in above it when
 * the user drags past the content's top. dispatchTouchEvent turns each move into a step for
 * moveContent. On release, settle picks a resting offset and animates there through the shared
 * scroller, which computeScroll applies each frame. Resting at the header height enters the
 * refreshing state and calls the listener. refreshRunnable, posted by setRefreshState(false) or by
 * the optional timeout, runs settle(true) to retract.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lormevio.accounting.R;

/**
 * 类似MD的下拉刷新
 */
public class RefreshLayout extends RelativeLayout
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	定义
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	/** 调用刷新后自动取消刷新状态的时间 */
	private int refreshTimeout = -1;

	/** 当前刷新状态 */
	private boolean refreshing = false;

	/** 结束动画 */
	private ScrollerCompat scroller;

	/** 当前触屏位置 */
	private float lastTouchY;

	/** 刷新监听器 */
	private OnRefreshListener refreshListener;

	/** 内容区域Id */
	private int contentId;

	/** 内容区域View */
	private View contentView;

	/** 刷新头Id */
	private int headerId;

	/** 刷新头View */
	private View headerView;


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	构造函数
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 构造函数
	 */
	public RefreshLayout(Context context)
	{
		super(context);
		loadAttributes(context, null);
	}

	/**
	 * 构造函数
	 */
	public RefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	/**
	 * 构造函数
	 */
	public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(context, attrs);
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	初始化
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 加载自定义属性
	 */
	private void loadAttributes(Context context, AttributeSet attrs)
	{
		// Reads the first three entries of R.styleable.RefreshLayout as header id, content id and
		// timeout; a timeout not above zero means settle never schedules an automatic retract.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RefreshLayout, 0, 0);
		if(a != null)
		{
			headerId = a.getResourceId(0, headerId);
			contentId = a.getResourceId(1, contentId);
			refreshTimeout = a.getInt(2, -1);
			a.recycle();
		}

		scroller = ScrollerCompat.create(context);

	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	对外操作
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 设置刷新监听器
	 */
	public void setRefreshListener(OnRefreshListener listener)
	{
		this.refreshListener = listener;
	}

	/**
	 * 设置刷新超时时间
	 */
	public void setRefreshTimeout(int timeout)
	{
		this.refreshTimeout = timeout;
	}

	/**
	 * 改变刷新状态
	 */
	public void setRefreshState(boolean isRefresh)
	{
		refreshing = isRefresh;
		if(isRefresh)
		{
			// Jumps straight to the refreshing layout with no animation and no listener call; both
			// views must already be resolved.
			headerView.setTranslationY(0);
			contentView.setTranslationY(headerView.getHeight());
		}
		else
		{
			// Removing first keeps at most one queued retract, which runs settle(true) on a later
			// pass of the message loop.
			removeCallbacks(refreshRunnable);
			post(refreshRunnable);
		}
	}

	/**
	 * 返回当前是否刷新状态
	 */
	public boolean isRefreshing()
	{
		return refreshing;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Override
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Search for our special views
	 */
	@Override
	protected void onFinishInflate()
	{
		int count = getChildCount();
		if(count >= 2)
		{
			if(headerId != 0 && headerView == null)
			{
				headerView = findViewById(headerId);
			}

			if(contentId != 0 && contentView == null)
			{
				contentView = findViewById(contentId);
			}


			//The previous search failed. Try to assign views by index.
			if(contentView == null && headerView == null)
			{
				headerView = getChildAt(0);
				contentView = getChildAt(1);
			}
			//Only one view was found. Assign the other.
			else if((contentView == null && headerView != null)
					|| (contentView != null && headerView == null))
			{
				// One view came from its id, so the other is whichever of the first two children
				// it isn't; content found as child 1 makes child 0 the header.
				View firstChild = getChildAt(0);
				View secondChild = getChildAt(1);
				if(headerView == null)
				{
					headerView = contentView != firstChild ? firstChild : secondChild;
				}
				else
				{
					contentView = headerView != firstChild ? firstChild : secondChild;
				}
			}
		}
		else if(count == 1)
		{
			// A lone child becomes content with no header, so dispatchTouchEvent sends every event
			// down the default path.
			contentView = getChildAt(0);
		}

		if(headerView != null)
		{
			// Moves the header to the end of the child list so it draws over the content; child
			// indices shift to match.
			headerView.bringToFront();
		}

		super.onFinishInflate();
	}

	/**
	 * 内容区域大小变动时
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		//隐藏刷新头
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted so it runs after the current layout pass has given the header its height;
				// translating up by that height hides it above the top edge.
				if(headerView != null)
				{
					headerView.setTranslationY(-headerView.getHeight());
				}
			}
		});
	}

	/**
	 * 滚动动画
	 */
	@Override
	public void computeScroll()
	{
		if(headerView != null
				&& contentView != null
				&& scroller.computeScrollOffset())
		{
			// The offset is the content translation, and the header sits at offset minus its own
			// height, capped at 0, so its bottom meets the content top. With a 120 px header,
			// offset 50 gives the header -70 and offset 150 gives it 0.
			int offset = scroller.getCurrY();
			//只能向下拉
			headerView.setTranslationY(Math.min(offset - headerView.getHeight(), 0));
			contentView.setTranslationY(offset);
			postInvalidate();
		}
	}

	/**
	 * 取消刷新触发器
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		// Drops a pending timeout or retract so settle never runs after the view has left its
		// window.
		removeCallbacks(refreshRunnable);

		super.onDetachedFromWindow();
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	其他操作
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 计算内容区域当前位置
	 * @param refresh 为true时直接收回刷新头, 结束刷新状态
	 */
	private void settle(boolean refresh)
	{
		if(scroller.computeScrollOffset())
		{
			scroller.abortAnimation();
		}

		int scrollFrom = (int) contentView.getTranslationY();
		int scrollTo = 0;
		// With a 120 px header, a release at 150 animates to 120 and starts refreshing, while a
		// release at 90 animates to 0. During a refresh, moveContent keeps the offset at least
		// 120, so a later release stays put without a second onRefresh.
		if(!refresh && contentView.getTranslationY() >= headerView.getHeight())
		{
			scrollTo = headerView.getHeight();
			if(!refreshing)
			{
				refreshing = true;
				if(refreshListener != null)
				{
					refreshListener.onRefresh();
				}
				if(refreshTimeout > 0)
				{
					// Rescheduling replaces any earlier timeout, so the latest refresh start sets
					// the deadline.
					removeCallbacks(refreshRunnable);
					postDelayed(refreshRunnable, refreshTimeout);
				}
			}
		}
		else
		{
			refreshing = false;
		}

		scroller.startScroll(0, scrollFrom, 0, scrollTo - scrollFrom);
		postInvalidate();
	}

	/**
	 * 结束刷新动画
	 */
	private Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			settle(true);
		}
	};

	/**
	 * 移动内容区域, 并根据位置移动刷新头
	 */
	private boolean moveContent(float dy)
	{
		// dy is positive downward. The content offset never goes below 0, nor below the header
		// height while refreshing. If the clamped value equals the current one, nothing moves, and
		// returning false lets the caller pass the event to the children.
		final int headHeight = headerView.getHeight();
		float y = Math.max(0, contentView.getTranslationY() + dy);
		if(refreshing)
		{
			y = Math.max(y, headHeight);
		}
		boolean needMove = contentView.getTranslationY() != y;

		if(needMove)
		{
			if(y < headHeight)
			{
				// Below full reveal, the header shifts by the same dy, capped at 0, but its bottom
				// never rises above the content top. A header at -120 with content at 50 and dy 10
				// gives -110, which is raised to -60.
				float delta = Math.min(headerView.getTranslationY() + dy, 0);
				if(delta + headHeight < y)
				{
					delta = y - headHeight;
				}
				headerView.setTranslationY(delta);
			}
			else if(headerView.getTranslationY() != 0)
			{
				// Past the header height only the content keeps moving, and the header stays fully
				// shown.
				headerView.setTranslationY(0);
			}

			contentView.setTranslationY(y);
		}

		return needMove;
	}

	/**
	 * 只调用super.dispatchTouchEvent
	 */
	public boolean dispatchTouchEventSuper(MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 处理内容区域拖动刷新事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		//如果不允许刷新 或 内容区域还没准备好, 直接返回默认事件
		if(!isEnabled() || contentView == null || headerView == null)
		{
			return super.dispatchTouchEvent(ev);
		}
		//允许刷新, 检测
		else
		{
			boolean isChildConsume = false;
			switch(ev.getAction())
			{
				//按下时, 记录位置, 并始终消费该事件
				case MotionEvent.ACTION_DOWN:
				{
					// Returning true even when no child takes the press keeps the rest of the
					// gesture coming to this view.
					lastTouchY = ev.getY();
					dispatchTouchEventSuper(ev);
					isChildConsume = true;
				}
				break;

				//松手时, 恢复
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				{
					settle(false);
					isChildConsume = dispatchTouchEventSuper(ev);
				}
				break;

				//拖动时判断是否拖动内容区域
				case MotionEvent.ACTION_MOVE:
				{
					// lastTouchY is updated on every move, so dy is the step since the previous
					// event, not since the press.
					float dy = ev.getY() - lastTouchY;
					lastTouchY = ev.getY();

					//检查拖动方向和是否能再拖动
					boolean isDragDown = dy > 0;
					// True while the content can still scroll toward its top. Dragging down on a
					// list scrolled partway goes to the list, while dragging up first retracts a
					// revealed header before the list scrolls.
					boolean isDragAble = ViewCompat.canScrollVertically(contentView, -1);

					//如果是向上拖动, 或列表已不能再向上滚动, 移动内容区域
					if( (!isDragDown || !isDragAble)
							&& moveContent(dy) )
					{
						isChildConsume = true;
					}
					else
					{
						isChildConsume = dispatchTouchEventSuper(ev);
					}
				}
				break;

				default:
					isChildConsume = dispatchTouchEventSuper(ev);
				break;
			}
			return (isChildConsume) ;
		}
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	监听器
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 刷新监听接口
	 */
	public static interface OnRefreshListener
	{
		/**
		 * Called from settle once each time the layout enters the refreshing state.
		 */
		public void onRefresh();
	}
}
