// Stand-in for the system model's base of every entity.
package model;

public abstract class BaseClass {
}
