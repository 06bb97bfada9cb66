/*
 * Queues FileUpload tasks and runs them on a fixed pool of five threads, keyed by caller-chosen
 * ids. addTask lazily builds the pool, the FIFO queue and the id map, then enqueues the task. Each
 * start call takes the oldest queued task and runs it under the given id, so a task runs only
 * after both calls. FileUpload.setCancel calls removeTask on the app's instance to free an id, and
 * getFileUpload looks up the task running under one.
 */
package com.cyvonia.blld.android.customer.transfer.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleFileRunnableControl {
	
	 /**
	  * Uploads added but not yet started, oldest first.
	  */
	 private ConcurrentLinkedQueue<FileUpload> taskQueue=null;
     /**
      * Maps an id to the upload handed to the pool; the id stays mapped until removeTask.
      */
     private ConcurrentMap<String, FileUpload> taskMap=null;
     private ExecutorService mES=null;
     private Object lock=new Object();
     /**
      * True while lock may be notified; notifyWork clears it and start sets it again when it finds
      * the queue empty.
      */
     private boolean isNotify=true;
     private boolean isRuning=true;
     
     
     public void addTask(FileUpload fileUpload){
             if(mES==null){
                     mES=Executors.newFixedThreadPool(5);
                     notifyWork();
             }
             
             if(taskQueue==null){
                     taskQueue=new ConcurrentLinkedQueue<FileUpload>();
             }
             
             if(taskMap==null){
                     taskMap=new ConcurrentHashMap<String, FileUpload>();
             }             
                 
             taskQueue.offer(fileUpload);
             notifyWork();
     }

     /**
      * Does nothing before the first addTask. Example: after addTask(A) and addTask(B), start("x")
      * runs A as "x" and then start("y") runs B.
      */
     public void start(String mTaskId){
             if(mES==null || taskQueue==null || taskMap==null || !isRuning)
                     return;
             FileUpload fileUpload=null;
             
             synchronized (lock) {
                     fileUpload=taskQueue.poll();
                     if(fileUpload==null){
                             isNotify=true;
                     }
					}
             
             if(fileUpload!=null && !taskMap.containsKey(mTaskId)){
            	 taskMap.put(mTaskId, fileUpload);
            	 mES.execute(fileUpload);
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
     
     public FileUpload getFileUpload(String ThreadId){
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
