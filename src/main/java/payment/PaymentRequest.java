package payment;

import com.calderex.vt.sdk.partner.generated.model.TransactionType;

import java.util.UUID;

/**
 * What a purchase and a refund request share: the request id, the amount asked in minor units of
 * its currency, and the transaction type.
 */
public interface PaymentRequest {
  UUID getUuid();

  Long getAmount();

  String getCurrency();

  TransactionType getType();
}
