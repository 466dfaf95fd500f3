/*
 * Contract for a card reader that returns card information in one call.
 */
package com.pelronor.hybird.module.card;

import com.pelronor.hybird.module.card.dto.CardInfo;

/**
 * 读卡器接口
 */
public interface ICardReader {
    CardInfo readCardInfo();
}
