/*
 * Wraps the executors' default thread factory so each new thread keeps its default name but gains
 * a caller-chosen prefix.
 */
package com.seltalin.omnicfgprivatelib.library.jmdns.impl.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

  private final String          namePrefix;

  private final ThreadFactory   delegate;

  public NamedThreadFactory(String name) {
    this.namePrefix = name;
    this.delegate = Executors.defaultThreadFactory();
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Thread thread = delegate.newThread(runnable);
    // The prefix and the default name are joined by one space.
    thread.setName(namePrefix + " " + thread.getName());
    return thread;
  }
}
