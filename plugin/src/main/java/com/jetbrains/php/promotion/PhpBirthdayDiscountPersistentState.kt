/*
 * Stores, per application and without roaming, the two values that throttle the discount
 * notification: the earliest epoch-millisecond time it may next appear and how many times it has
 * appeared. Both default to 0, meaning it is due at once and has never been shown.
 */
package com.jetbrains.php.promotion

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

@State(
  name = "PhpBirthdayDiscountPersistentState",
  storages = [Storage("php.birthday.discount.xml", roamingType = RoamingType.DISABLED)],
  reportStatistic = false
)
internal class PhpBirthdayDiscountPersistentState :
  SimplePersistentStateComponent<PhpBirthdayDiscountPersistentState.MyState>(MyState()) {

  class MyState : BaseState() {
    var nextTimeToShowNotificationEpochMillis by property(0L)

    var notificationShowedCount by property(0)
  }

  companion object {
    val instance: PhpBirthdayDiscountPersistentState
      get() = service()
  }
}
