package com.quavavia.missinginformation.ui.adapters;

import com.quavavia.missinginformation.nysoh.R;

import kotlin.collections.CollectionsKt;

import java.util.List;

/**
 * Maps a FAQ list position to fixed view ids for that row's question and answer text. Both lists
 * hold 30 resource ids in order, so index 0 gives the _01 ids and index 29 the _30 ids. Any index
 * outside 0 to 29 falls back to the first id of the list.
 */
public final class FaqIds {
    /**
     * Single shared instance; the private constructor means no other can be made.
     */
    public static final FaqIds INSTANCE = new FaqIds();
    /**
     * Thirty question ids, one for each of positions 0 to 29.
     */
    private static final List questionIds = CollectionsKt.listOf(new Integer[]{Integer.valueOf(R.id.faq_01_question), Integer.valueOf(R.id.faq_02_question), Integer.valueOf(R.id.faq_03_question), Integer.valueOf(R.id.faq_04_question), Integer.valueOf(R.id.faq_05_question), Integer.valueOf(R.id.faq_06_question), Integer.valueOf(R.id.faq_07_question), Integer.valueOf(R.id.faq_08_question), Integer.valueOf(R.id.faq_09_question), Integer.valueOf(R.id.faq_10_question), Integer.valueOf(R.id.faq_11_question), Integer.valueOf(R.id.faq_12_question), Integer.valueOf(R.id.faq_13_question), Integer.valueOf(R.id.faq_14_question), Integer.valueOf(R.id.faq_15_question), Integer.valueOf(R.id.faq_16_question), Integer.valueOf(R.id.faq_17_question), Integer.valueOf(R.id.faq_18_question), Integer.valueOf(R.id.faq_19_question), Integer.valueOf(R.id.faq_20_question), Integer.valueOf(R.id.faq_21_question), Integer.valueOf(R.id.faq_22_question), Integer.valueOf(R.id.faq_23_question), Integer.valueOf(R.id.faq_24_question), Integer.valueOf(R.id.faq_25_question), Integer.valueOf(R.id.faq_26_question), Integer.valueOf(R.id.faq_27_question), Integer.valueOf(R.id.faq_28_question), Integer.valueOf(R.id.faq_29_question), Integer.valueOf(R.id.faq_30_question)});
    /**
     * Thirty answer ids in the same order as the question ids, so one index gives a matching pair.
     */
    private static final List answerIds = CollectionsKt.listOf(new Integer[]{Integer.valueOf(R.id.faq_01answer), Integer.valueOf(R.id.faq_02answer), Integer.valueOf(R.id.faq_03answer), Integer.valueOf(R.id.faq_04answer), Integer.valueOf(R.id.faq_05answer), Integer.valueOf(R.id.faq_06answer), Integer.valueOf(R.id.faq_07answer), Integer.valueOf(R.id.faq_08answer), Integer.valueOf(R.id.faq_09answer), Integer.valueOf(R.id.faq_10answer), Integer.valueOf(R.id.faq_11answer), Integer.valueOf(R.id.faq_12answer), Integer.valueOf(R.id.faq_13answer), Integer.valueOf(R.id.faq_14answer), Integer.valueOf(R.id.faq_15answer), Integer.valueOf(R.id.faq_16answer), Integer.valueOf(R.id.faq_17answer), Integer.valueOf(R.id.faq_18answer), Integer.valueOf(R.id.faq_19answer), Integer.valueOf(R.id.faq_20answer), Integer.valueOf(R.id.faq_21answer), Integer.valueOf(R.id.faq_22answer), Integer.valueOf(R.id.faq_23answer), Integer.valueOf(R.id.faq_24answer), Integer.valueOf(R.id.faq_25answer), Integer.valueOf(R.id.faq_26answer), Integer.valueOf(R.id.faq_27answer), Integer.valueOf(R.id.faq_28answer), Integer.valueOf(R.id.faq_29answer), Integer.valueOf(R.id.faq_30answer)});

    private FaqIds() {
    }

    public final int getAnswerId(int i) {
        // getLastIndex is size minus one, here 29; for example i = 4 returns faq_05answer.
        if (i >= 0 && i <= CollectionsKt.getLastIndex(answerIds)) {
            return ((Number) answerIds.get(i)).intValue();
        }
        // Negative or too large positions, such as -1 or 30, get faq_01answer instead of an
        // exception.
        return ((Number) answerIds.get(0)).intValue();
    }

    public final int getQuestionId(int i) {
        // For example i = 29 returns faq_30_question, the last entry.
        if (i >= 0 && i <= CollectionsKt.getLastIndex(questionIds)) {
            return ((Number) questionIds.get(i)).intValue();
        }
        // Positions outside the list get the first question id, faq_01_question.
        return ((Number) questionIds.get(0)).intValue();
    }

}
