package com.calderex.vt.sdk.partner.client;

public final class R {
  public static final class string {
    public static final int app_name=0x7f0f001c;
    public static final int display_info_connection_error=0x7f0f0031;
    public static final int display_info_fatal_error=0x7f0f0032;
    public static final int payload_utils_declined_on_terminal=0x7f0f00ad;
    public static final int payload_utils_user_cancelled_on_terminal=0x7f0f00ae;
    public static final int receipt_utils_amount_u=0x7f0f00af;
    public static final int receipt_utils_authorized_u=0x7f0f00b0;
    public static final int receipt_utils_c_a_r_d_h_o_l_d_e_r_r_e_c_e_i_p_t_u=0x7f0f00b1;
    public static final int receipt_utils_cancellation_u=0x7f0f00b2;
    public static final int receipt_utils_card_payment=0x7f0f00b3;
    public static final int receipt_utils_card_refund=0x7f0f00b4;
    public static final int receipt_utils_card_reversal=0x7f0f00b5;
    public static final int receipt_utils_cardholders_copy_u=0x7f0f00b6;
    public static final int receipt_utils_contactless=0x7f0f00b7;
    public static final int receipt_utils_copy_u=0x7f0f00b8;
    public static final int receipt_utils_date_colon=0x7f0f00b9;
    public static final int receipt_utils_declined_u=0x7f0f00ba;
    public static final int receipt_utils_interrupted_cancelled_u=0x7f0f00bb;
    public static final int receipt_utils_keep_receipt=0x7f0f00bc;
    public static final int receipt_utils_m_e_r_c_h_a_n_t_r_e_c_e_i_p_t_u=0x7f0f00bd;
    public static final int receipt_utils_merchant_id_colon=0x7f0f00be;
    public static final int receipt_utils_merchants_copy_u=0x7f0f00bf;
    public static final int receipt_utils_payment_authorized=0x7f0f00c0;
    public static final int receipt_utils_payment_cancelled=0x7f0f00c1;
    public static final int receipt_utils_payment_declined=0x7f0f00c2;
    public static final int receipt_utils_psn_colon=0x7f0f00c3;
    public static final int receipt_utils_purchase_u=0x7f0f00c4;
    public static final int receipt_utils_refund_authorized=0x7f0f00c5;
    public static final int receipt_utils_refund_cancelled=0x7f0f00c6;
    public static final int receipt_utils_refund_declined=0x7f0f00c7;
    public static final int receipt_utils_refund_u=0x7f0f00c8;
    public static final int receipt_utils_reversal_authorized=0x7f0f00c9;
    public static final int receipt_utils_reversal_cancelled=0x7f0f00ca;
    public static final int receipt_utils_reversal_declined=0x7f0f00cb;
    public static final int receipt_utils_reversal_u=0x7f0f00cc;
    public static final int receipt_utils_terminal_id_colon=0x7f0f00cd;
    public static final int receipt_utils_time_colon=0x7f0f00ce;
    public static final int receipt_utils_trx_no_colon=0x7f0f00cf;
  }
}
