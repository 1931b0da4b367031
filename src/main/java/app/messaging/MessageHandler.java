package app.messaging;

import android.os.Message;
import android.os.Messenger;

import com.calderex.vt.sdk.shared.enums.MessageId;
import com.calderex.vt.sdk.shared.exception.NexiError;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Handles a received Message tagged with its MessageId, or a NexiError, for the given source
 * package and the digests of its signing certificates.
 */
public interface MessageHandler {
  void handleMessage(String sourcePackageName, Set<byte[]> sourcePackageSignatures, Message message, MessageId messageId, byte[] payload, Function1<Message, Unit> reply);

  void handleError(String sourcePackageName, Set<byte[]> sourcePackageSignatures, NexiError error, Function1<Message, Unit> reply);

  Messenger getMessenger();
}
