/*
 * Queues DownFile tasks and runs them on a fixed pool of five threads, keyed by caller-chosen ids.
 * addTask lazily builds the pool, the FIFO queue and the id map, then enqueues the task. Each
 * start call takes the oldest queued task and runs it under the given id, so a task runs only
 * after both calls. removeTask, called from DownFile.stop, frees an id; getDownFile looks up the
 * task running under an id.
 */
package com.cyvonia.blld.android.customer.transfer.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownFileRunnableControl {
	
	 /**
	  * Tasks added but not yet started, oldest first.
	  */
	 private ConcurrentLinkedQueue<DownFile> taskQueue=null;
     /**
      * Maps an id to the task handed to the pool; the id stays mapped until removeTask.
      */
     private ConcurrentMap<String, DownFile> taskMap=null;
     private ExecutorService mES=null;
     private Object lock=new Object();
     /**
      * True while lock may be notified; notifyWork clears it and start sets it again when it finds
      * the queue empty.
      */
     private boolean isNotify=true;
     private boolean isRuning=true;
     
     
     public void addTask(DownFile downFile){
             if(mES==null){
                     mES=Executors.newFixedThreadPool(5);
                     notifyWork();
             }
             
             if(taskQueue==null){
                     taskQueue=new ConcurrentLinkedQueue<DownFile>();
             }
             
             if(taskMap==null){
                     taskMap=new ConcurrentHashMap<String, DownFile>();
             }             
                 
             taskQueue.offer(downFile);
             notifyWork();
     }

     /**
      * Does nothing before the first addTask. Example: after addTask(A) and addTask(B), start("x")
      * runs A as "x" and then start("y") runs B.
      */
     public void start(String threadID){
             if(mES==null || taskQueue==null || taskMap==null || !isRuning)
                     return;
             DownFile downFile=null;
             
             synchronized (lock) {
                     downFile=taskQueue.poll();
                     if(downFile==null){
                             isNotify=true;
                     }
					}
             
             if(downFile!=null && !taskMap.containsKey(threadID)){
            	 taskMap.put(threadID, downFile);
            	 mES.execute(downFile);
             }
     }
     
     private void notifyWork(){
             // Notifies at most once until start re-arms the flag.
             synchronized (lock) {
                     if(isNotify){
                             lock.notifyAll();
                             isNotify=!isNotify;
                     }                       
             } 
     }
     
     public DownFile getDownFile(String ThreadId){
         if(taskMap!=null){
        	 return taskMap.get(ThreadId);
         }
         return null;
     }
     
     public void removeTask(String ThreadId){
         if(taskMap!=null){
        	 taskMap.remove(ThreadId);
         }
     }
}
