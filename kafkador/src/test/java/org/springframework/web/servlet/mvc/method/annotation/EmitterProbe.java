package org.springframework.web.servlet.mvc.method.annotation;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.springframework.http.MediaType;

/**
 * Test helper in Spring's package: attaches to an SseEmitter as the web layer would, and keeps
 * what it sends as text.
 */
public final class EmitterProbe {

  private EmitterProbe() {
  }

  /** The text of every event sent, including those sent before attaching. */
  public static List<String> capture(ResponseBodyEmitter emitter) throws Exception {
    List<String> events = new CopyOnWriteArrayList<>();
    List<Runnable> completion = new CopyOnWriteArrayList<>();
    emitter.initialize(new ResponseBodyEmitter.Handler() {
      @Override
      public void send(Object data, MediaType mediaType) {
        events.add(String.valueOf(data));
      }

      @Override
      public void send(Set<ResponseBodyEmitter.DataWithMediaType> items) {
        StringBuilder event = new StringBuilder();
        items.forEach(item -> event.append(item.getData()));
        events.add(event.toString());
      }

      @Override
      public void complete() {
        completion.forEach(Runnable::run);
      }

      @Override
      public void completeWithError(Throwable failure) {
        completion.forEach(Runnable::run);
      }

      @Override
      public void onTimeout(Runnable callback) {
      }

      @Override
      public void onError(Consumer<Throwable> callback) {
      }

      @Override
      public void onCompletion(Runnable callback) {
        completion.add(callback);
      }
    });
    return events;
  }
}
