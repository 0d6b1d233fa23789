/*
 * PlusNetworkingTest passes Test to PlusNetworking's constructor to choose the environment.
 */
package net.velberio.plusnetworking;

/**
 * The environments whose address PlusNetworking posts to.
 */
public enum Ambiente {
    Test,
    Stage,
    Prod
}
