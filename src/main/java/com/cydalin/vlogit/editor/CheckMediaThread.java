/*
 * Background thread that walks the selected clips, checks that each can be imported and reports
 * progress and results to a Handler as message codes. A clip passes only if its path is an image
 * or video file and MediaUtils.canDecode accepts it. setRunning(true) must be called before start,
 * because run returns at once while running is false. At the first failing clip the thread sends a
 * message and blocks on lock until wakeUp. It resumes only if setWhenNoSupport(true) came before
 * the wake-up; otherwise it ends. Failing clips are then removed in place from the caller's list,
 * and the import is reported if any clips remain.
 */
package com.cydalin.vlogit.editor;

import android.os.Handler;
import android.os.Message;

import com.cydalin.vlogit.analytics.ClipStatsReporter;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类是检测媒体支持线程
 *
 */
public class CheckMediaThread extends Thread {
	private boolean running;//是否运行
	private List<MediaClip> mediaList;//媒体列表
	private Handler handler;//线程消息处理
	private Object lock = new Object(); //该对象用来做线程等待/唤醒
	/**
	 * Set from outside while the thread waits; once true, later failing clips are collected
	 * without pausing.
	 */
	private boolean whenNoSupport; //是否在不支持时
	
	public CheckMediaThread(Handler handler,List<MediaClip> selectedMedia){
		this.setName("CheckMediaThread");
		this.handler = handler;
		this.mediaList = selectedMedia;
	}
	
	
	public static boolean isSupported(MediaClip mediaClip){
		String path = mediaClip.getPath();
		boolean retval = StorageUtils.isImageFile(path)||StorageUtils.isVideoFile(path);
		
		// canDecode's second argument is true only when getSourceType() returns 0.
		if((retval) && (!MediaUtils.canDecode(path,mediaClip.getSourceType()==0)))
			retval = false;
		
		return retval;
	}
	
	public void setWhenNoSupport(boolean whenNoSupport){
		this.whenNoSupport = whenNoSupport;
	}
	
	@Override
	public void run() {
		if(!running){
			return;
		}
		
		
		int len = mediaList.size();
		List<MediaClip> unsupportMediaList = new ArrayList<MediaClip>();
		// Reset at the start of every run, so a value set before start has no effect.
		whenNoSupport = false;
		
		if(handler != null){
			handler.sendEmptyMessage(4121);//开始检测
			
		}
		
		//开始检测数据
		for(int i = 0;i < len;++i){
			if(!running){
				break;
			}
			
			MediaClip mediaClip = mediaList.get(i);
						
			//检测媒体文件类型，并且判断是否可以解析
			boolean canDecode = isSupported(mediaClip);
			
			//如果handler不为空，则发送进度消息
			if(handler != null){
				Message msg = handler.obtainMessage(4119);				
				// Example: with len = 4, the second clip (i = 1) gives 50 and the last gives 100.
				int progress = (int) ((i + 1) * 100.0f / len);				
				msg.arg1 = progress;				
				handler.sendMessage(msg);
			}
			
			//如果不支持，则放到不支持的列表里面去
			if (!canDecode) {
				unsupportMediaList.add(mediaList.get(i));				
			}
			
			//说明不支持并且没有回退
			if (!whenNoSupport && !canDecode) {
				//通知有不支持的媒体
				if(handler != null){
					handler.sendEmptyMessage(4115);
				}
				//如果不支持，则等待回退操作和唤醒
				//关于等待的说明，用户如果点击了返回，则就会退出 CheckMediaThread 检测线程
				synchronized (lock) {
					try {
						// Blocks until wakeUp calls notifyAll; an interrupt also ends the wait,
						// and the exception is only printed.
						lock.wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Read after waking, so the caller must set whenNoSupport before calling wakeUp
				// for checking to go on.
				if(!whenNoSupport){
					//不再继续检测，直接结束
					handler.sendEmptyMessageDelayed(4129, 100);
					return;
				}
			}
		}
		
		
		
		//如果退出了resume，则必须要退出，不在进行下一步
		if(!running){
			handler.sendEmptyMessage(4129); //检测结束
			return;
		}
				
		//说明进入if,至少有一个没有支持的，这里需要进行过滤
		if ((mediaList != null) && (unsupportMediaList.size() > 0)) {			
			// This changes the list passed to the constructor in place.
			mediaList.removeAll(unsupportMediaList);
			
			if(handler != null){
				Message msg = handler.obtainMessage(4132);
				// The message carries the removed clips.
				msg.obj = unsupportMediaList;
				handler.sendMessage(msg);
			}
		}
		
		//判断过滤文件后至少有一个
		if (mediaList == null || mediaList.size() < 1) { //说明过滤后一个文件都没有了
			
			if(handler != null){
                handler.sendEmptyMessageDelayed(4129, 100);                
            }
			return;
		}
		
		//保存导入的数据
		new ClipStatsReporter().reportImport(mediaList);
		
		
		//说明一切正常，通知handler继续处理
		if(handler != null){
			handler.sendEmptyMessageDelayed(4118, 100);
			
		}
	}
	
	public void setRunning(boolean running){
		this.running = running;
	}
	
	/**
	 * 唤醒该线程来进行操作
	 */
	public void wakeUp(){
		synchronized(lock){
			lock.notifyAll();
		}
	}
}
