package app.messaging;

import android.os.Message;
import android.os.Messenger;

import com.calderex.vt.sdk.shared.enums.MessageId;
import com.calderex.vt.sdk.shared.exception.NexiError;

import java.util.Set;

import kotlin.jvm.functions.Function1;

/**
 * Handles a received Message tagged with its MessageId, or a NexiError, for the given pin and
 * address set.
 */
public interface MessageHandler {
  void handleMessage(String pin, Set addrs, Message message, MessageId messageId, byte[] addr, Function1 handler);

  void handleError(String pin, Set addrs, NexiError error, Function1 handler);

  Messenger getMessenger();
}
