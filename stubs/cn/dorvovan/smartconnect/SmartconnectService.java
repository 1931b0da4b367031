/*
 * Stand-in for the payment service app that ISmartconnectService binds to on the device, which
 * can't be had here. Its onBind gives an ISmartconnectService.Stub that keeps the transactions
 * requested in memory and answers each call, computed from the request, through the listener
 * handed in: V1 calls with the Parcelable entities, V2 calls with the V2 entities as JSON (their
 * field names as keys).
 */
package cn.dorvovan.smartconnect;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import cn.dorvovan.smartconnect.listener.IInquireResultListener;
import cn.dorvovan.smartconnect.listener.ISetupResultListener;
import cn.dorvovan.smartconnect.listener.IStateResultListener;
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener;
import cn.dorvovan.smartconnect.listener.ITransactionResultListener;
import cn.dorvovan.smartconnect.model.InquireResultEntity;
import cn.dorvovan.smartconnect.model.MerchantInfoEntity;
import cn.dorvovan.smartconnect.model.RegisterEntity;
import cn.dorvovan.smartconnect.model.RegisterResultEntity;
import cn.dorvovan.smartconnect.model.RegisterResultV2Entity;
import cn.dorvovan.smartconnect.model.SetupParamsEntity;
import cn.dorvovan.smartconnect.model.TransactionRequestEntity;
import cn.dorvovan.smartconnect.model.TransactionRequestV2Entity;
import cn.dorvovan.smartconnect.model.TransactionResultEntity;
import cn.dorvovan.smartconnect.model.TransactionResultV2Entity;
import cn.dorvovan.smartconnect.model.data.ECRTransactionRetCode;
import cn.dorvovan.smartconnect.model.data.ECRTransactionState;

public class SmartconnectService extends Service {
    private static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Every transaction requested, V1 or V2, by its ID. */
    private final Map<String, TransactionResultEntity> transactions = new HashMap<>();
    /** The last accepted setup; its terminal and merchant go into V2 results. */
    private SetupParamsEntity setup;
    private int lastId;

    private final ISmartconnectService.Stub binder = new ISmartconnectService.Stub() {
        @Override
        public void transactionRegister(ITransactionRegisterListener listener) throws RemoteException {
            RegisterResultEntity result = new RegisterResultEntity();
            result.setResultCode(ECRTransactionRetCode.SUCCESS);
            result.setTransactionId(nextId());
            listener.onRegisterResult(result);
        }

        @Override
        public void transactionRegisterV2(String payload, ITransactionRegisterListener listener) throws RemoteException {
            RegisterResultV2Entity result = new RegisterResultV2Entity(ECRTransactionRetCode.SUCCESS);
            result.setClientID(read(payload, RegisterEntity.class).getClientID());
            result.setTransactionId(nextId());
            listener.onRegisterV2Result(write(result));
        }

        @Override
        public void transactionRequest(TransactionRequestEntity entity, ITransactionResultListener listener) throws RemoteException {
            listener.onTransactionResult(record(entity.getTrasanctionID(), entity.getTransacitonType(), entity.getAmount()));
        }

        @Override
        public void transactionRequestV2(String payload, ITransactionResultListener listener) throws RemoteException {
            TransactionRequestV2Entity request = read(payload, TransactionRequestV2Entity.class);
            Integer type = request.getTransactionType();
            TransactionResultEntity done = record(request.getTransactionID(), type == null ? 0 : type, String.valueOf(request.getAmount()));
            TransactionResultV2Entity result = new TransactionResultV2Entity(done.getResultCode());
            result.setClientID(request.getClientID());
            result.setTransactionID(done.getTransactionID());
            result.setTransactionType(type);
            result.setAmount(request.getAmount());
            result.setTipAmount(request.getTipAmount());
            result.setPrintByPaymentApp(request.getPrintByPaymentApp());
            if (setup != null) {
                result.setTerminalID(setup.getTerminalId());
                result.setMerchantID(setup.getMerchantId());
                MerchantInfoEntity merchant = new MerchantInfoEntity();
                merchant.setName(setup.getMerchantName());
                merchant.setAddress1(setup.getMerchantAddr1());
                merchant.setAddress2(setup.getMerchantAddr2());
                result.setMerchantInfo(merchant);
            }
            listener.onTransactionV2Result(write(result));
        }

        @Override
        public void TransactionInquire(String payload, IInquireResultListener listener) throws RemoteException {
            TransactionResultEntity found = transactions.get(payload);
            InquireResultEntity result = new InquireResultEntity();
            result.setTransactionID(payload);
            if (found == null) {
                result.setResultCode(ECRTransactionRetCode.TRANSACTION_NOT_FOUND);
            } else {
                result.setResultCode(found.getResultCode());
                result.setTransactionType(found.getTransactionType());
                result.setAmount(found.getAmount());
            }
            listener.onInquireResult(result);
        }

        /** The mode is passed on by the caller and not interpreted here. */
        @Override
        public void setup(int mode, SetupParamsEntity entity, ISetupResultListener listener) throws RemoteException {
            boolean valid = entity != null && entity.getTerminalId() != null && entity.getMerchantId() != null;
            if (valid)
                setup = entity;
            listener.onSetupResult(valid ? ECRTransactionRetCode.SUCCESS : ECRTransactionRetCode.INVALID_PARAMETER);
        }

        /** The payload names the transaction by "transactionID"; the answer gives its state. */
        @Override
        public void stateRequest(String payload, IStateResultListener listener) throws RemoteException {
            String id = readTree(payload).path("transactionID").asText(null);
            boolean known = transactions.containsKey(id);
            ObjectNode result = JSON.createObjectNode();
            result.put("result", known ? ECRTransactionRetCode.SUCCESS : ECRTransactionRetCode.TRANSACTION_NOT_FOUND);
            result.put("transactionID", id);
            result.put("state", known ? ECRTransactionState.COMPLETED : ECRTransactionState.UNKNOWN);
            listener.onStateResult(result.toString());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Completes a transaction, keeping the ID asked for or giving it a new one. */
    private TransactionResultEntity record(String id, int type, String amount) {
        TransactionResultEntity result = new TransactionResultEntity();
        result.setResultCode(ECRTransactionRetCode.SUCCESS);
        result.setTransactionID(id != null ? id : nextId());
        result.setTransactionType(type);
        result.setAmount(amount);
        transactions.put(result.getTransactionID(), result);
        return result;
    }

    private String nextId() {
        return String.format("%06d", ++lastId);
    }

    private static <T> T read(String json, Class<T> type) {
        try {
            return JSON.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static com.fasterxml.jackson.databind.JsonNode readTree(String json) {
        try {
            return JSON.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String write(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
