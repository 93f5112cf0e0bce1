/*
 * Selects subsets of a list of forwarded ports. It classifies each port by its configuration as
 * global, per-client direct or per-client reversed, and can also match its target or counterpart
 * port number. The public entry points either dispatch on PortDirectionType or join two private
 * filters with +. Each filter reads PortForwardingManagerImpl.getGuestModeCookie() afresh on every
 * call. A non-null cookie narrows direct results to global ports, and each result is a new list
 * that keeps the input's order.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/**
 * Helper class to filter forwarded ports by direction and port number
 */
object ForwardedPortsFilter {

  /**
   * Filters given forwarded ports by direction (direct/reversed)
   */
  fun List<ForwardedPort>.filterPortsByDirection(direction: PortDirectionType): List<ForwardedPort> {
    // The when is used as an expression without else, so it must cover every PortDirectionType
    // value, and adding a value forces a new branch here.
    return when (direction) {
      PortDirectionType.DIRECT -> filterDirectForwardedPorts()
      PortDirectionType.REVERSED -> filterReverseForwardedPorts()
    }
  }

  /**
   * Filter given ports returning direct forwarded ports only, which are:
   * * global forwarded ports
   * * per-client direct forwarded ports
   */
  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> {
    // The cookie is read once before the loop, so every port in one call is judged against the
    // same guest-mode state.
    val guestMode = PortForwardingManagerImpl.getGuestModeCookie()
    val filteredPorts = ArrayList<ForwardedPort>()

    for (port in this) {
      // Example: with a cookie set, a global port and a per-client direct port yield only the
      // global one; with no cookie both are kept; a port matching neither predicate is dropped
      // either way.
      if (guestMode != null) {
        if (port.configuration.isGlobalForwardedPort()) {
          filteredPorts += port
        }
      }
      else {
        when {
          // when takes only the first matching branch, so a port that passes both checks is still
          // added once.
          port.configuration.isGlobalForwardedPort() -> filteredPorts += port
          port.configuration.isPerClientDirectForwardedPort() -> filteredPorts += port
        }
      }
    }
    return filteredPorts
  }

  /**
   * Filter given ports returning reverse forwarded ports only, which are:
   * * per-client reversed forwarded ports
   */
  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> {
    val guestMode = PortForwardingManagerImpl.getGuestModeCookie()
    val filteredPorts = ArrayList<ForwardedPort>()

    for (port in this) {
      // The reversed check is evaluated before the guest-mode test, but its value is used only
      // when no cookie is present.
      val isReversed = port.configuration.isPerClientReversedForwardedPort()
      // With a cookie set, the loop exits on the first element before anything is added, so the
      // result is empty whatever the list holds.
      if (guestMode != null) break
      if (isReversed) {
        filteredPorts += port
      }
    }
    return filteredPorts
  }

  /**
   * Filters given ports for the given target port number and given direction (direct/reversed)
   */
  fun List<ForwardedPort>.filterForwardedPortsByTargetPortNumber(portDirectionType: PortDirectionType,
                                                                 targetPortNumber: Int): List<ForwardedPort> {
    // Same dispatch as filterPortsByDirection, but each branch also requires the port's
    // targetPortNumber to equal the argument.
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByTargetPortNumber(targetPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByTargetPortNumber(targetPortNumber)
    }
  }

  /**
   * Filters given ports for the given counterpart port number and given direction (direct/reversed)
   */
  fun List<ForwardedPort>.filterForwardedPortsByCounterpartPortNumber(portDirectionType: PortDirectionType,
                                                                      counterpartPortNumber: Int): List<ForwardedPort> {
    // Counterpart counterpart of the dispatch above; filterBackendForwardedPorts and
    // filterFrontendForwardedPorts reuse these private filters directly, putting direct matches
    // before reversed ones.
    return when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
    }
  }

  /**
   * Filter given ports returning direct ports matching the target port number
   * together with reversed ports matching the counterpart port number
   */
  fun List<ForwardedPort>.filterBackendForwardedPorts(portNumber: Int): List<ForwardedPort> =
    filterDirectPortsByTargetPortNumber(portNumber) +
    filterReversePortsByCounterpartPortNumber(portNumber)

  /**
   * Filter given ports returning direct ports matching the counterpart port number
   * together with reversed ports matching the target port number
   */
  fun List<ForwardedPort>.filterFrontendForwardedPorts(portNumber: Int): List<ForwardedPort> =
    filterDirectPortsByCounterpartPortNumber(portNumber) +
    filterReversePortsByTargetPortNumber(portNumber)

  /**
   * Example: ports A (global, target 8080) and B (per-client direct, target 8080) give [A] with a
   * cookie and [A, B] without, while asking for 8081 returns an empty list.
   */
  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val guestMode = PortForwardingManagerImpl.getGuestModeCookie()
    val filteredPorts = ArrayList<ForwardedPort>()

    for (port in this) {
      if (guestMode != null) {
        if (port.configuration.isGlobalForwardedPort() && port.targetPortNumber == targetPortNumber) {
          filteredPorts += port
        }
      }
      else {
        // Both parts must hold: the port kind check and the exact target number match; equality is
        // on Int values, so no range or wildcard matching happens.
        val condition = (port.configuration.isGlobalForwardedPort() || port.configuration.isPerClientDirectForwardedPort()) &&
                        port.targetPortNumber == targetPortNumber

        if (condition) {
          filteredPorts += port
        }
      }
    }
    return filteredPorts
  }

  /**
   * Same rules as the target variant but compares counterpartPortNumber;
   * filterFrontendForwardedPorts places these results ahead of reversed ports matched by target.
   */
  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val guestMode = PortForwardingManagerImpl.getGuestModeCookie()
    val filteredPorts = ArrayList<ForwardedPort>()

    for (port in this) {
      if (guestMode != null) {
        if (port.configuration.isGlobalForwardedPort() && port.counterpartPortNumber == counterpartPortNumber) {
          filteredPorts += port
        }
      }
      else {
        val condition = (port.configuration.isGlobalForwardedPort() || port.configuration.isPerClientDirectForwardedPort()) &&
                        port.counterpartPortNumber == counterpartPortNumber

        if (condition) {
          filteredPorts += port
        }
      }
    }
    return filteredPorts
  }

  /**
   * Both branches test the same condition, so the guest cookie does not change this result, unlike
   * filterReverseForwardedPorts, which returns nothing while a cookie is set.
   */
  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val guestMode = PortForwardingManagerImpl.getGuestModeCookie()
    val filteredPorts = ArrayList<ForwardedPort>()

    for (port in this) {
      if (guestMode != null) {
        if (port.configuration.isPerClientReversedForwardedPort() && port.targetPortNumber == targetPortNumber) {
          filteredPorts += port
        }
      }
      else {
        val condition = port.configuration.isPerClientReversedForwardedPort() && port.targetPortNumber == targetPortNumber

        if (condition) {
          filteredPorts += port
        }
      }
    }
    return filteredPorts
  }

  /**
   * Also unaffected by the cookie; filterBackendForwardedPorts appends these results after the
   * direct ports matched by target number.
   */
  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val guestMode = PortForwardingManagerImpl.getGuestModeCookie()
    val filteredPorts = ArrayList<ForwardedPort>()

    for (port in this) {
      if (guestMode != null) {
        if (port.configuration.isPerClientReversedForwardedPort() && port.counterpartPortNumber == counterpartPortNumber) {
          filteredPorts += port
        }
      }
      else {
        val condition = port.configuration.isPerClientReversedForwardedPort() && port.counterpartPortNumber == counterpartPortNumber

        if (condition) {
          filteredPorts += port
        }
      }
    }
    return filteredPorts
  }

  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)
}
